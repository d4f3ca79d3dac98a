/*
 * Carries one font's catalog data (id, names, content and download Uris, archive type, entry path,
 * version, display order, size) and passes it between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor handle the same ten fields in the same order.
 * After construction only order and size can change, through their setters.
 */
package com.zennolix.memotto.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class FontInfo implements Parcelable {


    private int id;
    private String fontName;
    private String publisherName;
    private Uri uri = null;
    private Uri downloadUri=null;
    private String archiveType=null;
    private String entryPath=null;
    private int version=0;
    /**
     * -1 means no order has been set, which is what hasOrder tests.
     */
    private int order = -1;
    private long size=0;

    public String getArchiveType() {return archiveType;}
    public Uri getDownloadUri(){return downloadUri;}
    public String getFontName(){return fontName;}
    public String getEntryPath(){return entryPath;}
    public int getId() {
        return id;
    }
    public Uri getUri(){
        return uri;
    }
    public String getPublisherName(){
        return publisherName;
    }
    public int getVersion() {return version;}
    public long getSize() {return size;}
    public boolean hasOrder() {
        return order != -1;
    }

    /**
     * Only id and fontName are printed.
     */
    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[id=");
        sb.append(id);
        sb.append(",fontName=");
        sb.append(fontName);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(fontName);
        dest.writeString(publisherName);
        // The static Uri.writeToParcel accepts a null Uri, and Uri.CREATOR reads that back as null
        // in the Parcel constructor.
        Uri.writeToParcel(dest, uri);
        Uri.writeToParcel(dest, downloadUri);
        dest.writeString(archiveType);
        dest.writeString(entryPath);
        dest.writeInt(version);
        dest.writeInt(order);
        dest.writeLong(size);
    }

    /**
     * Reads must follow writeToParcel's order exactly, because a mismatch shifts every later value
     * into the wrong field.
     */
    private FontInfo(Parcel in) {
        id=in.readInt();
        fontName=in.readString();
        publisherName=in.readString();
        uri=Uri.CREATOR.createFromParcel(in);
        downloadUri=Uri.CREATOR.createFromParcel(in);
        archiveType=in.readString();
        entryPath=in.readString();
        version=in.readInt();
        order=in.readInt();
        size=in.readLong();
    }

    public static final Parcelable.Creator<FontInfo> CREATOR = new Parcelable.Creator<FontInfo>() {
        @Override
        public FontInfo createFromParcel(Parcel source) {
            return new FontInfo(source);
        }

        @Override
        public FontInfo[] newArray(int size) {
            return new FontInfo[size];
        }
    };

    public void setOrder(int order) {
        this.order = order;
    }

    public void setSize(long size){this.size=size;}

    /**
     * The casts select the Uri overload, since a bare null would match both the String and the Uri
     * constructor.
     */
    public FontInfo(int id, String fontName, String publisherName) {
        // This short form leaves both Uris, archiveType and entryPath null and sets version to -1.
        this(id, fontName, publisherName, (Uri) null, (Uri) null, (String) null, (String) null, -1);
    }

    public FontInfo(int id, String fontName, String publisherName, String contentsUri, String downloadUri, String archiveType, String entryPath, int version) {
        // Both Uri strings must be non-null, because Uri.parse throws NullPointerException on
        // null.
        this(id, fontName, publisherName, Uri.parse(contentsUri), Uri.parse(downloadUri), archiveType, entryPath, version);
    }
    /**
     * order and size are not set here, so they stay -1 and 0 until setOrder or setSize is called.
     */
    public FontInfo(int id, String fontName, String publisherName, Uri contentsUri, Uri downloadUri, String archiveType, String entryPath, int version) {
        this.id=id;
        this.fontName=fontName;
        this.publisherName=publisherName;
        this.uri=contentsUri;
        this.downloadUri=downloadUri;
        this.archiveType=archiveType;
        this.entryPath=entryPath;
        this.version=version;
    }
}
