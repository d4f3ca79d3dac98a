/*
 * Stores and reads diary entries, photos, thumbnails and weather records through a content
 * provider, and runs the camera capture flow. Every provider call goes through the ContentResolver
 * with URIs from DiaryContract, and selections are built from ValueFilter and BooleanFilter
 * clauses. Reads copy the first or every cursor row into ContentValues and turn it into a model
 * object. Inserts re-query the returned URI so the caller gets the stored row with its generated
 * values. Photos and weather saved before their diary exists carry diary_id 0: saveDiary links
 * them to the saved diary and clearAll removes them.
 */
package com.zennolix.memotto.core.model;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.R;
import com.zennolix.memotto.app.model.entry.Memo;
import com.zennolix.memotto.app.model.entry.Photo;
import com.zennolix.memotto.app.model.entry.Thumbnail;
import com.zennolix.memotto.app.model.entry.WeatherRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;

import app.db.where.BooleanFilter;
import app.db.where.SelectionBuilder;
import app.db.where.ValueFilter;
import app.db.where.WhereClause;
import app.helper.DateUtils;
import app.helper.PhotoUtils;
import app.helper.PhotoUtils.PhotoInfo;

public class DiaryStore {
    /**
     * Context used for the resolver, resources, the application object and broadcasts.
     */
    Context context;
    public DiaryStore(Context context) {
        this.context = context;
    }

    /**
     * Inserts an empty MediaStore image row, then asks the camera to write into it; the returned
     * Uri must be kept and handed to onCameraResult. The placeholder is created through the
     * fragment's activity, not the stored context.
     */
    public Uri startCameraForFragment(androidx.fragment.app.Fragment fragment, int requestCode) {
        Context context = fragment.getActivity();
        Uri imageUri = createImageUri(context);
        Intent intent = createCaptureIntent(imageUri);
        fragment.startActivityForResult(intent, requestCode);
        return imageUri;
    }
    /**
     * Reads the diary by its provider row id; returns null when no row matches.
     */
    public Memo getDiary(long rowid) {
        Uri uri = ContentUris.withAppendedId(DiaryContract.DiaryColumns.diaryUri, rowid);
        ContentResolver resolver = this.getResolver();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        Memo obj = null;
        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            obj = Memo.fromContentValues(values);
        }
        cursor.close();
        return obj;
    }

    /**
     * Appends the "_id" of each non-deleted photo of the diary, in time order, to the given list
     * without clearing it. This differs from listPhotoIds, which reads the "id" column used by
     * getPhoto and deleteById.
     */
    public void listPhotoRowIds(List<Long> rowids, int diary_id) {
        ContentResolver resolver = this.getResolver();
        String[] projection = new String[]{ "_id" };
        SelectionBuilder builder = new SelectionBuilder();
        builder.add(new ValueFilter("diary_id", diary_id));
        builder.add(new BooleanFilter("deleted_flg", false));
        StringBuilder selection;
        selection = new StringBuilder(builder.toSql());
        String[] selectionArgs = builder.getArgs();
        Cursor cursor = resolver.query(DiaryContract.PhotoColumns.photoUri, projection, selection.toString(), selectionArgs, "time");
        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                rowids.add(values.getAsLong("_id"));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
    /**
     * Builds an unsaved Memo stamped with the current time in milliseconds; nothing is written
     * until saveDiary.
     */
    public Memo newDiary() {
        Memo obj = new Memo();
        long now = DateUtils.now().getTime();
        obj.setTime(now);
        return obj;
    }
    /**
     * Looks the thumbnail up by the photo's id. On a miss, it builds one through createThumbnail,
     * which also inserts it, so the next call finds the stored row.
     */
    public Thumbnail getThumbnail(int id) {
        Uri uri = DiaryContract.ThumbnailColumns.thumbnailUri;
        ContentResolver resolver = this.getResolver();
        String selection;
        String[] selectionArgs;
        ContentValues values;
        StringBuilder builder;

        ValueFilter idSelection = new ValueFilter("id", id);
        builder = new StringBuilder(idSelection.toSql());
        selection = builder.toString();
        selectionArgs = idSelection.getArgs();
        Cursor cursor = resolver.query(uri, null, selection, selectionArgs, null);
        Thumbnail obj = null;

        if (cursor.moveToFirst()) {
            values= new ContentValues();
            Thumbnail.fillContentValues(cursor, values);
            obj = Thumbnail.fromContentValues(values);
        }
        cursor.close();
        // no stored thumbnail yet: build one from the photo
        if (obj == null) {
            Photo photo = this.getPhoto(id);
            obj = this.createThumbnail(photo);
            System.gc();
        }
        return obj;
    }
    /**
     * A null projection reads every column of the photo row.
     */
    public Photo getPhoto(int id) {
        String[] projection = null;
        return this.queryPhoto(id, projection) ;
    }
    /**
     * Same flow as startCameraForFragment, launched from an activity.
     */
    public Uri startCamera(Activity act, int requestCode) {
        Uri imageUri = createImageUri(act);
        Intent intent = createCaptureIntent(imageUri);
        act.startActivityForResult(intent, requestCode);
        return imageUri;
    }
    /**
     * Returns the Uri that holds the picture: the prepared imageUri, unless the result data
     * carries a different Uri. In that case the placeholder row is deleted. Example:
     * data.getData() equals imageUri, so imageUri is returned and nothing is deleted. resultCode
     * is not read.
     */
    public Uri onCameraResult(int resultCode, Intent data, Uri imageUri) {

        Uri retUri = imageUri;
        ContentResolver resolver = this.getResolver();
        // the camera saved elsewhere: drop the prepared placeholder entry
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null && !uri.equals(imageUri)) {
                retUri = uri;
                resolver.delete(imageUri, null, null);
            }
        }
        // Asks the media scanner to index the picture so it shows up in the media store.
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", retUri);

        context.sendBroadcast(intent);

        return retUri;
    }
    /**
     * Deletes each id from both the photo and thumbnail tables; a null list does nothing.
     */
    public void deleteByIds(ArrayList<Integer> ids) {
        if (ids == null) return;
        Iterator iter = ids.iterator();
        while (iter.hasNext()) {
            deleteById(((Integer) iter.next()).intValue());
        }
    }
    /**
     * Photo and thumbnail rows share the same "id" value, so one filter removes both.
     */
    public void deleteById(int id) {
        ContentResolver resolver = getResolver();
        ValueFilter idSelection = new ValueFilter("id", id);
        StringBuilder builder = new StringBuilder(idSelection.toSql());
        String[] selectionArgs = idSelection.getArgs();
        resolver.delete(DiaryContract.PhotoColumns.photoUri, builder.toString(), selectionArgs);
        resolver.delete(DiaryContract.ThumbnailColumns.thumbnailUri, builder.toString(), selectionArgs);
    }
        /**
         * A null rowid inserts the diary and re-reads the row to get its record id; otherwise it
         * updates that row. Deletions in deleteIds run next, then unlinked weather and photos get
         * the diary's record id. On the update path the passed Memo must already hold its record
         * id, because that value is written as diary_id.
         */
        public Memo saveDiary(Long rowid, Memo obj, ArrayList<Integer> deleteIds ) {
            Memo diary = obj;
            ContentValues diaryValues = diary.toContentValues();
            ContentResolver contentResolver = getResolver();
            Cursor cursor;
            if (rowid == null) {
                Uri uri = contentResolver.insert(DiaryContract.DiaryColumns.diaryUri, diaryValues);
                cursor = contentResolver.query(uri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    diary = Memo.fromContentValues(values);
                }
                cursor.close();
            } else {
                Uri uri = ContentUris.withAppendedId(DiaryContract.DiaryColumns.diaryUri, rowid);
                // Each update clears the conflict flag.
                diaryValues.put("conflict_flg", Integer.valueOf(0));
                contentResolver.update(uri, diaryValues, null, null);
            }
            deleteByIds(deleteIds);

            // attach weathers and photos not yet linked to a diary (diary_id 0)
            ContentValues diaryid = new ContentValues();
            diaryid.put("diary_id", Integer.valueOf(diary.getRecordId()));

            // The same diary_id 0 filter is applied to both the weather and the photo table.
            ValueFilter unlinked = new ValueFilter("diary_id", 0);
            StringBuilder builder = new StringBuilder(unlinked.toSql());
            String[] selectionArgs = unlinked.getArgs();
            int count = contentResolver.update(DiaryContract.WeatherColumns.weatherUri, diaryid, builder.toString(), selectionArgs);

            count = contentResolver.update(DiaryContract.PhotoColumns.photoUri, diaryid, builder.toString(), selectionArgs);

            return diary;

    }
    /**
     * Looks up a weather row by its own id.
     */
    public WeatherRecord getWeather(int id) {
        String[] projection = null;
        return this.queryWeather(id, projection) ;
    }
     /**
      * Appends the "id" of each non-deleted photo of the diary, in time order, to the given list.
      * With diary_id 0 it collects photos not yet linked to a diary.
      */
     public void listPhotoIds(List<Integer> ids, int diary_id) {
         ContentResolver resolver = this.getResolver();
         String[] projection = new String[]{ "id" };
         SelectionBuilder builder = new SelectionBuilder();
         builder.add(new ValueFilter("diary_id", diary_id));
         builder.add(new BooleanFilter("deleted_flg", false));
         StringBuilder selection;
         selection = new StringBuilder(builder.toSql());
         String[] selectionArgs = builder.getArgs();
         Cursor cursor = resolver.query(DiaryContract.PhotoColumns.photoUri, projection, selection.toString(), selectionArgs, "time");
         if (cursor.moveToFirst()) {
             do {
                 ContentValues values = new ContentValues();
                 DatabaseUtils.cursorRowToContentValues(cursor, values);
                 Integer id = values.getAsInteger("id");
                 ids.add(id);

             } while (cursor.moveToNext());
         }
         cursor.close();

    }

    Resources getResources() {
        return context.getResources();
     }
    /**
     * Reads the photo's metadata, decodes a sample sized by the PhotoSize code and turns it
     * upright by the stored orientation. It then compresses it to JPEG and inserts it. dateTaken
     * is the time used only when no metadata is found.
     */
    public Photo savePhoto(Uri location, int diary_id, Date dateTaken, String PhotoSize) {
        Uri uri =  location;

        PhotoInfo photoInfo = PhotoUtils.readPhotoInfo(context,uri );
        int size =  getSizeDimension( PhotoSize );
        Bitmap sample = PhotoUtils.decodeSampledFromUri(context, uri, size);
        if (photoInfo != null) {
            // Orientation 0 keeps the decoded bitmap; otherwise a rotated, filtered copy replaces
            // it.
            if (photoInfo.orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate((float) photoInfo.orientation);
                sample = Bitmap.createBitmap(sample,
                        0, 0,
                        sample.getWidth(),
                        sample.getHeight(),
                        matrix,
                        true);
            }
        }
        byte[] data = compressJpeg(sample);
            Photo photo = insertPhoto(data, photoInfo, diary_id, dateTaken) ;
            return photo;
    }


    /**
     * Matches on the "id" column and passes the application's decrypt cipher to Photo.loadFileInto
     * to fill the values. Returns null when no row matches.
     */
    public Photo queryPhoto(int id , String[] projection ) {
        MemottoAppBase application = (MemottoAppBase) context.getApplicationContext();
        Cipher cipher = application.getDecryptCipher();
        ValueFilter idSelection = new ValueFilter("id", id);
        StringBuilder builder = new StringBuilder(idSelection.toSql());
        String[] selectionArgs = idSelection.getArgs();
        ContentResolver resolver = getResolver();


        Uri uri = DiaryContract.PhotoColumns.photoUri;

        Cursor cursor = resolver.query(uri,
                projection,
                builder.toString(),
                selectionArgs,
                null);

        Photo obj = null;
        ContentValues data;

        if (cursor.moveToFirst()) {
            data = new ContentValues();
            Photo.loadFileInto(cursor, data, cipher, context);

            obj = Photo.fromContentValues(data);
        }
        cursor.close();

        return obj;
    }
    /**
     * Sets the diary id, data and dateTaken. When photoInfo is present, its time, camera make,
     * model, orientation and location replace these values. The inserted row is read back with
     * Photo.fillContentValues, without the cipher, unlike queryPhoto and rotatePhoto.
     */
    @TargetApi(9)
    public Photo insertPhoto(byte[] data, PhotoInfo photoInfo,int diaryId, Date dateTaken) {
        Date time = dateTaken;

        Photo photo = new Photo();
        photo.setDiaryId(diaryId);
        photo.setData(data);
        photo.setTime(time);
        if (photoInfo != null) {
            // Overrides the dateTaken set just above.
            photo.setTime(photoInfo.dateTaken);
            photo.setMake(photoInfo.make);
            photo.setModel(photoInfo.model);
            photo.setOrientation(photoInfo.orientation);
            photo.setLatitude(Double.valueOf(photoInfo.latitude));
            photo.setLongitude(Double.valueOf(photoInfo.longitude));
            photo.setAltitude(Double.valueOf(photoInfo.altitude));
        }
        ContentValues contents = photo.toContentValues();
        ContentResolver resolver = getResolver();
        Uri uri = resolver.insert(DiaryContract.PhotoColumns.photoUri, contents);

        Photo retobj = null;

        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor.moveToFirst()) {
            ContentValues data2= new ContentValues();
            Photo.fillContentValues(cursor, data2);
            retobj = Photo.fromContentValues(data2);
        }
        cursor.close();
        return retobj;
    }

    ContentResolver getResolver() {
        return context.getContentResolver();
    }
    /**
     * Decodes the stored JPEG as ARGB_8888, rotates it by rotate degrees and re-encodes it. The
     * result is inserted as a new photo row under diary_id, and the source row is left as it was.
     * The new row is read back with the decrypt cipher.
     */
    public Photo rotatePhoto(int id, int rotate, int diary_id ) {

        Photo photo = getPhoto(id);
        byte[] data =  photo.getData();
        BitmapFactory.Options options= new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap orig =
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
        Matrix matrix = new Matrix();
        matrix.postRotate((float) rotate);

        Bitmap bmp = Bitmap.createBitmap(orig,
                0,
                    0,
                orig.getWidth(),
                orig.getHeight(),
                matrix,
                true);
        // createBitmap can return the source bitmap itself when nothing changes (for example
        // rotate 0), so the source is recycled only when a new bitmap was made. compressJpeg then
        // recycles bmp.
        if (!orig.equals(bmp))
        {
            orig.recycle();
        }
        data = compressJpeg(bmp);
        // the rotated photo is stored as a new row
        photo.setRecordId(0);
        photo.setData(data);
        photo.setDiaryId(diary_id);


        // The cipher is needed only to read the inserted row back through Photo.loadFileInto.
        MemottoAppBase application = (MemottoAppBase) context.getApplicationContext();
        Cipher cipher = application.getDecryptCipher();

        Photo retobj ;
        ContentResolver resolver = getResolver();
        Uri uri = resolver.insert(DiaryContract.PhotoColumns.photoUri, photo.toContentValues());

        retobj = null;

        Cursor cursor = resolver.query(uri, null, null, null, null);


        if (cursor.moveToFirst()) {
            ContentValues data2= new ContentValues();
            Photo.loadFileInto(cursor, data2, cipher, context);
            retobj = Photo.fromContentValues(data2);
        }
        cursor.close();
        return retobj;
    }

    /**
     * Scales the photo data to the thumbnail_size dimension and stores it under the photo's id and
     * time.
     */
    public Thumbnail createThumbnail(Photo obj) {

        // The thumbnail edge is taken from a dimension resource, converted to pixels.
        int id = R.dimen.thumbnail_size;
        int size = getResources().getDimensionPixelSize(id);
        Bitmap sample = PhotoUtils.decodeSampledBitmap(obj.getData(), size);
        byte[] data = compressJpeg(sample);
        return  insertThumbnail(data, obj.getRecordId(),  obj.getTime()) ;
    }

    /**
     * Decodes the image at location scaled to the thumbnail size and stores it under id with the
     * given time.
     */
    public Thumbnail saveThumbnailFromUri(Uri location, int id, long datetime) {
        int size = getResources().getDimensionPixelSize(R.dimen.thumbnail_size);

        Bitmap bmp = PhotoUtils.decodeScaledFromUri(context, location, size);
        byte[] data = compressJpeg(bmp);

        return insertThumbnail(data, id, datetime);
    }
    /**
     * The diary_id argument is stored as the thumbnail's id; createThumbnail passes the photo's
     * record id. The built object is returned, not a re-read row, so provider-assigned values are
     * absent.
     */
    public Thumbnail insertThumbnail(byte[] data, int diary_id, long datetime ) {

        Thumbnail obj = new Thumbnail();
        obj.setId(diary_id);
        obj.setTime(datetime);
        obj.setData(data);

        ContentValues values = obj.toContentValues();
        ContentResolver resolver = getResolver();
        resolver.insert(DiaryContract.ThumbnailColumns.thumbnailUri, values);
        return obj;
    }

    /**
     * Keeps one weather record per diary: every non-deleted weather row with the same diary_id is
     * deleted before the insert. Returns the re-read row, or the passed object when the re-read
     * finds nothing.
     */
    public WeatherRecord saveWeather(WeatherRecord weather ) {
        WeatherRecord obj = weather;
        WeatherRecord savedData;

        ArrayList<Integer> deletes = new ArrayList<Integer>();
        listWeatherIds( deletes, obj.getDiaryId()  );
        deleteWeathers(deletes);
        savedData = obj;

        ContentValues values = obj.toContentValues();
        ContentResolver resolver = getResolver();
        Uri uri = resolver.insert(DiaryContract.WeatherColumns.weatherUri, values);
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor.moveToFirst()) {
            ContentValues data = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, data);
            savedData = WeatherRecord.fromContentValues(data);
        }
        cursor.close();
        return savedData;
    }
    /**
     * A missing diary does nothing. Linked photos, thumbnails and weather are found by the diary's
     * record id, while the diary row itself is deleted by the provider row id passed in.
     */
    public void deleteDiary(long id){
        Memo diary = getDiary(id);
        if (diary == null) {
            return;
        }
        int diaryid = diary.getRecordId();
        deleteByDiaryId( diaryid) ;
        Uri uri = ContentUris.withAppendedId( DiaryContract.DiaryColumns.diaryUri, id);
        String[] selectionArgs = null;
        String selection = null;
        getResolver().delete(uri, selection, selectionArgs);
    }
    public void clearAll() {
        // removes photos and weathers not linked to any diary (diary_id 0)
        int diaryid = 0;
        deleteByDiaryId( diaryid) ;

    }
    /**
     * Only rows with deleted_flg false are found, so rows already flagged deleted remain.
     */
    void deleteByDiaryId(int diaryid) {

        ArrayList<Integer> ids = new ArrayList<Integer>();
        listPhotoIds( ids, diaryid );
        deleteByIds(ids);

        ArrayList<Integer> weatherids = new ArrayList<Integer>();
        listWeatherIds( weatherids, diaryid  );
        deleteWeathers(weatherids);
    }
    /**
     * Appends the "id" of each non-deleted weather row of the diary, in time order, to the given
     * list.
     */
    public void listWeatherIds(List<Integer> rowids, int diary_id) {
        ContentResolver resolver = this.getResolver();
        String[] projection = new String[]{ "id" };
        SelectionBuilder builder = new SelectionBuilder();
        builder.add(new ValueFilter("diary_id", diary_id));
        builder.add(new BooleanFilter("deleted_flg", false));
        StringBuilder selection;
        selection  = new StringBuilder(builder.toSql());
        String[] selectionArgs = builder.getArgs();
        Cursor cursor = resolver.query(DiaryContract.WeatherColumns.weatherUri, projection, selection.toString(), selectionArgs, "time");
        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                Integer id = values.getAsInteger("id");
                rowids.add(id);

            } while (cursor.moveToNext());
        }
        cursor.close();
    }
    /**
     * Issues one delete per id; a null list does nothing.
     */
    public void deleteWeathers(ArrayList<Integer> ids) {
        if (ids == null) return;
        ContentResolver resolver = getResolver();
        Iterator iter = ids.iterator();
        while (iter.hasNext()) {
            Integer i = ((Integer) iter.next());
            ValueFilter idSelection = new ValueFilter("id",i);
            StringBuilder builder = new StringBuilder(idSelection.toSql());
            String[] selectionArgs = idSelection.getArgs();
            resolver.delete(DiaryContract.WeatherColumns.weatherUri, builder.toString(), selectionArgs);
        }
    }

    /**
     * Returns null when no weather row has that id.
     */
    public WeatherRecord queryWeather(int id , String[] projection) {
        ValueFilter idSelection = new ValueFilter("id", id);
        StringBuilder builder = new StringBuilder(idSelection.toSql());
        String[] selectionArgs = idSelection.getArgs();
        ContentResolver resolver = getResolver();

        Uri uri = DiaryContract.WeatherColumns.weatherUri;
        String orderBy = null;
        Cursor cursor = resolver.query(uri, projection,
                builder.toString(), selectionArgs, orderBy);

        WeatherRecord obj = null;
        ContentValues data ;

        if (cursor.moveToFirst()) {
            data = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, data);
            obj = WeatherRecord.fromContentValues(data);
        }
        cursor.close();

        return obj;
    }

    /**
     * Returns the time of the first non-deleted diary when sorted by time: asc gives the earliest
     * and desc gives the latest. Example: times 100 and 300 give 100 for asc and 300 for desc. It
     * returns 0 when there is no diary or no cursor.
     */
    public long getLatestTime(boolean asc) {

        WhereClause notDeleted = new BooleanFilter("deleted_flg", false);
        StringBuilder selection = new StringBuilder(notDeleted.toSql());
        String[] selectionArgs = notDeleted.getArgs();

        String direction;

        if (asc) {
            direction = " asc";
        } else {
            direction = " desc";
        }

        ContentResolver resolver = this.getResolver();
        Cursor cursor = resolver.query(DiaryContract.DiaryColumns.diaryUri, new String[]{ "time" }, selection.toString(), selectionArgs, "time" + direction);
        long retTime = 0;
        if (cursor != null)
        {
            if (cursor.moveToFirst()) {
                retTime = cursor.getLong(0);
            }

            cursor.close();
        }

        return retTime;
    }

    /**
     * Encodes at quality 100 and recycles the bitmap, so callers must not use it afterwards.
     */
    public byte[] compressJpeg(Bitmap sample)  {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sample.compress(Bitmap.CompressFormat.JPEG, 100, out);
        sample.recycle();
        return out.toByteArray();
    }

    /**
     * The title is the current time in milliseconds plus ".jpg"; the row is inserted with an
     * image/jpeg MIME type.
     */
    Uri createImageUri(Context context) {
        String filename = System.currentTimeMillis() + ".jpg";



        ContentValues values = new ContentValues();
        values.put("title", filename);
        values.put("mime_type", "image/jpeg");


        Uri uri =  context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return uri;
    }

    /**
     * EXTRA_OUTPUT makes the camera write the full image to the given Uri.
     */
    Intent createCaptureIntent(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        return intent;
    }


    /**
     * Maps "S" to 320 and "L" to 820, and any other code to 512. photoSize must not be null.
     */
    int getSizeDimension(String photoSize){
        int size ;
        if (photoSize.equals("S")) {
            size = 320;
        } else if (photoSize.equals("L")) {
            size = 820;
        } else {
            size = 512;
        }
        return size;
    }
}
