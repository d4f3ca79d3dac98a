package com.zennolix.memotto.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A font entry that can be passed through a Parcel. writeToParcel and the Parcel constructor read
 * and write the fields in the same order.
 */
public class FontInfo implements Parcelable {


    private int id;
    private String fontName;
    private String displayName;
    private Uri uri = null;
    private Uri thumbnailUri=null;
    private String path=null;
    private String checksum=null;
    private int version=0;
    /**
     * -1 means no order has been assigned, and hasOrder checks for exactly this value.
     */
    private int order = -1;
    private long size=0;

    public String getPath() {return path;}
    public Uri getThumbnailUri(){return thumbnailUri;}
    public String getFontName(){return fontName;}
    public String getChecksum(){return checksum;}
    public int getId() {
        return id;
    }
    public Uri getUri(){
        return uri;
    }
    public String getDisplayName(){
        return displayName;
    }
    public int getVersion() {return version;}
    public long getSize() {return size;}
    public boolean hasOrder() {
        return order != -1;
    }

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
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(fontName);
        dest.writeString(displayName);
        Uri.writeToParcel(dest, uri);
        Uri.writeToParcel(dest, thumbnailUri);
        dest.writeString(path);
        dest.writeString(checksum);
        dest.writeInt(version);
        dest.writeInt(order);
        dest.writeLong(size);
    }

    /**
     * Reads back in the exact order writeToParcel wrote the fields.
     */
    private FontInfo(Parcel in) {
        id=in.readInt();
        fontName=in.readString();
        displayName=in.readString();
        uri=Uri.CREATOR.createFromParcel(in);
        thumbnailUri=Uri.CREATOR.createFromParcel(in);
        path=in.readString();
        checksum=in.readString();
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

    public FontInfo(int id, String fontName, String displayName) {
        // This short form leaves both Uris, path and checksum null and sets version to -1.
        this(id, fontName, displayName, (Uri) null, (Uri) null, (String) null, (String) null, -1);
    }

    public FontInfo(int id, String fontName, String displayName, String contentsUri, String thumbUri, String path, String checksum, int version) {
        // Parses both strings into Uri objects before delegating to the Uri form.
        this(id, fontName, displayName, Uri.parse(contentsUri), Uri.parse(thumbUri), path, checksum, version);
    }
    /**
     * order and size are not set here, so they keep -1 and 0 until setOrder or setSize is called.
     */
    public FontInfo(int id, String fontName, String displayName, Uri contentsUri, Uri thumbUri, String path, String checksum, int version) {
        this.id=id;
        this.fontName=fontName;
        this.displayName=displayName;
        this.uri=contentsUri;
        this.thumbnailUri=thumbUri;
        this.path=path;
        this.checksum=checksum;
        this.version=version;
    }
}
