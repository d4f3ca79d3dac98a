/*
 * Exposes an encrypted diary database to other components through content URIs. It covers diary
 * entries, registry key/value rows, photos, a read-only photo-plus-diary view, thumbnails and
 * weather records. Each public entry point matches the URI to a table, optionally narrows it to
 * the numeric id in the path, and hands off to a shared helper. The helper builds the WHERE clause
 * and calls the lazily opened database. Callers must register the URI patterns with addUris before
 * any request, or every URI is rejected as unknown. Writes that change rows notify content
 * observers. Photo bytes are served through a pipe filled by a background thread.
 */
package com.zennolix.memotto.core.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.zennolix.memotto.database.DiaryDatabase;
import com.zennolix.memotto.drawable.MemottoAppBase;

import app.helper.KeyManager;
import app.helper.SettingsStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class DiaryProvider extends ContentProvider {

    /**
     * Created on first use by getDatabase and then kept; it stays null while no key manager can be
     * obtained, so every later request retries the opening.
     */
    DiaryDatabase database;

    /**
     * Shared by all instances and empty until addUris runs; until then match() returns NO_MATCH
     * for every URI and every request throws IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Codes come in pairs: the odd one matches a whole table path and the even one matches the
     * same path followed by a numeric row id.
     */
    private static final int MATCH_DIARY = 1;
    private static final int MATCH_DIARY_ID = 2;
    private static final int MATCH_REGISTRY = 3;
    private static final int MATCH_REGISTRY_ID = 4;
    private static final int MATCH_PHOTO = 5;
    private static final int MATCH_PHOTO_ID = 6;
    private static final int MATCH_PHOTO_IMAGE = 7;
    private static final int MATCH_PHOTO_IMAGE_ID = 8;
    private static final int MATCH_PHOTO_DIARY = 9;
    private static final int MATCH_PHOTO_DIARY_ID = 10;
    private static final int MATCH_PHOTO_DIARY_IMAGE = 11;
    private static final int MATCH_PHOTO_DIARY_IMAGE_ID = 12;
    private static final int MATCH_THUMBNAIL = 13;
    private static final int MATCH_THUMBNAIL_ID = 14;
    private static final int MATCH_WEATHER = 15;
    private static final int MATCH_WEATHER_ID = 16;

    /**
     * Each map sends a requested column name to the same name. SQLiteQueryBuilder uses it to look
     * up the columns a query may return from that table.
     */
    private static HashMap<String, String> diaryProjection = new HashMap<String, String>();

    static {

        diaryProjection.put("_id", "_id");
        diaryProjection.put("id", "id");
        diaryProjection.put("deleted_flg", "deleted_flg");
        diaryProjection.put("dirty_flg", "dirty_flg");
        diaryProjection.put("conflict_flg", "conflict_flg");
        diaryProjection.put("conflict_id", "conflict_id");
        diaryProjection.put("time", "time");
        diaryProjection.put("weather1", "weather1");
        diaryProjection.put("weather2", "weather2");
        diaryProjection.put("weather3", "weather3");
        diaryProjection.put("mood", "mood");
        diaryProjection.put("body", "body");
        diaryProjection.put("latitude", "latitude");
        diaryProjection.put("longitude", "longitude");
        diaryProjection.put("location", "location");
        diaryProjection.put("temperature", "temperature");
        diaryProjection.put("altitude", "altitude");
    }

    private static HashMap<String, String> registryProjection = new HashMap<String, String>();
    static {
        registryProjection.put("_id", "_id");
        registryProjection.put("key", "key");
        registryProjection.put("value", "value");
    }

    private static HashMap<String, String> photoProjection = new HashMap<String, String>();
    static {
        photoProjection.put("_id", "_id");
        photoProjection.put("id", "id");
        photoProjection.put("deleted_flg", "deleted_flg");
        photoProjection.put("dirty_flg", "dirty_flg");
        photoProjection.put("conflict_flg", "conflict_flg");
        photoProjection.put("conflict_id", "conflict_id");
        photoProjection.put("diary_id", "diary_id");
        photoProjection.put("time", "time");
        photoProjection.put("make", "make");
        photoProjection.put("model", "model");
        photoProjection.put("orientation", "orientation");
        photoProjection.put("comment", "comment");
        photoProjection.put("path", "path");
        photoProjection.put("latitude", "latitude");
        photoProjection.put("longitude", "longitude");
        photoProjection.put("altitude", "altitude");

    }

    /**
     * Combines diary columns (mood, body) with photo metadata. The provider only reads this
     * source, because update and delete reject its URIs and insert has no case for them.
     */
    private static HashMap<String, String> photoDiaryProjection = new HashMap<String, String>();
    static {
        photoDiaryProjection.put("_id", "_id");
        photoDiaryProjection.put("id", "id");
        photoDiaryProjection.put("deleted_flg", "deleted_flg");
        photoDiaryProjection.put("dirty_flg", "dirty_flg");
        photoDiaryProjection.put("conflict_flg", "conflict_flg");
        photoDiaryProjection.put("conflict_id", "conflict_id");
        photoDiaryProjection.put("diary_id", "diary_id");
        photoDiaryProjection.put("time", "time");
        photoDiaryProjection.put("mood", "mood");
        photoDiaryProjection.put("body", "body");
        photoDiaryProjection.put("make", "make");
        photoDiaryProjection.put("model", "model");
        photoDiaryProjection.put("orientation", "orientation");
        photoDiaryProjection.put("comment", "comment");
        photoDiaryProjection.put("path", "path");
        photoDiaryProjection.put("latitude", "latitude");
        photoDiaryProjection.put("longitude", "longitude");
        photoDiaryProjection.put("altitude", "altitude");
    }

    private static HashMap<String, String> thumbnailProjection = new HashMap<String, String>();
    static {
        thumbnailProjection.put("_id", "_id");
        thumbnailProjection.put("id", "id");
        thumbnailProjection.put("time", "time");
        thumbnailProjection.put("data", "data");
    }

    private static HashMap<String, String> owmWeatherProjection = new HashMap<String, String>();
    static {
        owmWeatherProjection.put("_id", "_id");
        owmWeatherProjection.put("id", "id");
        owmWeatherProjection.put("deleted_flg", "deleted_flg");
        owmWeatherProjection.put("dirty_flg", "dirty_flg");
        owmWeatherProjection.put("conflict_flg", "conflict_flg");
        owmWeatherProjection.put("conflict_id", "conflict_id");
        owmWeatherProjection.put("diary_id", "diary_id");
        owmWeatherProjection.put("time", "time");
        owmWeatherProjection.put("latitude", "latitude");
        owmWeatherProjection.put("longitude", "longitude");
        owmWeatherProjection.put("name", "name");
        owmWeatherProjection.put("temp", "temp");
        owmWeatherProjection.put("humidity", "humidity");
        owmWeatherProjection.put("temp_min", "temp_min");
        owmWeatherProjection.put("temp_max", "temp_max");
        owmWeatherProjection.put("pressure", "pressure");
        owmWeatherProjection.put("wind_speed", "wind_speed");
        owmWeatherProjection.put("wind_deg", "wind_deg");
        owmWeatherProjection.put("clouds_all", "clouds_all");
        owmWeatherProjection.put("weather_id", "weather_id");
        owmWeatherProjection.put("weather_main", "weather_main");
        owmWeatherProjection.put("weather_desc", "weather_desc");
        owmWeatherProjection.put("weather_icon", "weather_icon");
        owmWeatherProjection.put("rain_3h", "rain_3h");
        owmWeatherProjection.put("snow_3h", "snow_3h");
        owmWeatherProjection.put("sunrise", "sunrise");
        owmWeatherProjection.put("sunset", "sunset");
    }

    /**
     * Must be called with the provider's authority before any request is handled. For example,
     * authority/diary/42 then yields MATCH_DIARY_ID, and authority/diary yields MATCH_DIARY.
     */
    public static void addUris(String authority) {
        uriMatcher.addURI(authority, "diary", MATCH_DIARY);
        uriMatcher.addURI(authority, "diary/#", MATCH_DIARY_ID);
        uriMatcher.addURI(authority, "registry", MATCH_REGISTRY);
        uriMatcher.addURI(authority, "registry/#", MATCH_REGISTRY_ID);
        uriMatcher.addURI(authority, "photo", MATCH_PHOTO);
        uriMatcher.addURI(authority, "photo/#", MATCH_PHOTO_ID);
        uriMatcher.addURI(authority, "photoimage", MATCH_PHOTO_IMAGE);
        uriMatcher.addURI(authority, "photoimage/#", MATCH_PHOTO_IMAGE_ID);
        uriMatcher.addURI(authority, "photodiary", MATCH_PHOTO_DIARY);
        uriMatcher.addURI(authority, "photodiary/#", MATCH_PHOTO_DIARY_ID);
        uriMatcher.addURI(authority, "photodiaryimage", MATCH_PHOTO_DIARY_IMAGE);
        uriMatcher.addURI(authority, "photodiaryimage/#", MATCH_PHOTO_DIARY_IMAGE_ID);
        uriMatcher.addURI(authority, "thumbnail", MATCH_THUMBNAIL);
        uriMatcher.addURI(authority, "thumbnail/#", MATCH_THUMBNAIL_ID);
        uriMatcher.addURI(authority, "owmweather", MATCH_WEATHER);
        uriMatcher.addURI(authority, "owmweather/#", MATCH_WEATHER_ID);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Opens the database once by decrypting the stored database password with the application's
     * key manager, then returns the cached instance. It returns null when the application cannot
     * supply a key manager, and every helper below turns that into an empty result.
     */
    private DiaryDatabase getDatabase() {

        if (database == null) {

            Context context = getContext();

            KeyManager cm = ((MemottoAppBase)context.getApplicationContext()).createKeyManager();
            if (cm== null)
                return null;

            SettingsStore settingsStore = new SettingsStore(context);
            // The decrypted bytes become the database key. The ciphertext is read from
            // SettingsStore on each attempt, so a retry after a null key manager sees the current
            // stored value.
            byte[] plain = cm.decrypt(settingsStore.getKeyStore().databasePassword);
            database = new DiaryDatabase(plain, context);
        }
        return database;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String whereClause, String[] whereArgs, String sortOrder) {

        Cursor ret = null;

        switch (uriMatcher.match(uri)) {
            case MATCH_DIARY_ID:
                ret = queryTable("diary", diaryProjection, projection, whereClause, whereArgs, sortOrder, parseRowId(uri));
                break;

            case MATCH_DIARY:
                ret = queryTable("diary", diaryProjection, projection, whereClause, whereArgs, sortOrder, null);
                break;

            case MATCH_REGISTRY_ID:
                ret = queryTable("registry", registryProjection, projection, whereClause, whereArgs, sortOrder, parseRowId(uri));
                break;

            case MATCH_REGISTRY:
                ret = queryTable("registry", registryProjection, projection, whereClause, whereArgs, sortOrder, null);
                break;

            case MATCH_PHOTO_ID:
                ret = queryTable("photo", photoProjection, projection, whereClause, whereArgs, sortOrder, parseRowId(uri));
                break;

            case MATCH_PHOTO:
                ret = queryTable("photo", photoProjection, projection, whereClause, whereArgs, sortOrder, null);
                break;

            case MATCH_PHOTO_DIARY_ID:
                ret = queryTable("photo_diary", photoDiaryProjection, projection, whereClause, whereArgs, sortOrder, parseRowId(uri));
                break;

            case MATCH_PHOTO_DIARY:
                ret = queryTable("photo_diary", photoDiaryProjection, projection, whereClause, whereArgs, sortOrder, null);
                break;

            case MATCH_THUMBNAIL_ID:
                ret = queryTable("thumbnail", thumbnailProjection, projection, whereClause, whereArgs, sortOrder, parseRowId(uri));
                break;

            case MATCH_THUMBNAIL:
                ret = queryTable("thumbnail", thumbnailProjection, projection, whereClause, whereArgs, sortOrder, null);
                break;

            case MATCH_WEATHER_ID:
                ret = queryTable("owm_weather2_5", owmWeatherProjection, projection, whereClause, whereArgs, sortOrder, parseRowId(uri));
                break;

            case MATCH_WEATHER:
                ret = queryTable("owm_weather2_5", owmWeatherProjection, projection, whereClause, whereArgs, sortOrder, null);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Registering the request URI on the cursor lets its observers be told when notifyChange
        // fires for that URI. A null cursor, from a database that could not be opened, skips this.
        if (ret != null)
            ret.setNotificationUri(this.getContext().getContentResolver(), uri);
        return ret;
    }

    /**
     * rowId is null for directory URIs. Otherwise it is combined with whereClause through
     * buildWhereClause before the query runs on the readable database. Grouping and having are
     * always null.
     */
    Cursor queryTable(String tableName, HashMap<String, String> columnMap, String[] projection, String whereClause, String[] whereArgs, String sortOrder, Long rowId) {

        Cursor ret = null;

        DiaryDatabase db = getDatabase();
        if(db == null)
            return null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase sqliteDatabase = db.getReadableDatabase();

        qb.setTables(tableName);
        qb.setProjectionMap(columnMap);

        String where = buildWhereClause(whereClause, rowId);
        ret = qb.query(sqliteDatabase, projection, where, whereArgs, null, null, sortOrder);

        return ret;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case MATCH_DIARY:
                return "vnd.android.cursor.dir/vnd.com.sampleworks.diary";

            case MATCH_DIARY_ID:
                return "vnd.android.cursor.item/vnd.com.sampleworks.diary";

            case MATCH_REGISTRY:
                return "vnd.android.cursor.dir/vnd.com.sampleworks.registry";

            case MATCH_REGISTRY_ID:
                return "vnd.android.cursor.item/vnd.com.sampleworks.registry";

            case MATCH_PHOTO:
                return "vnd.android.cursor.dir/vnd.com.sampleworks.photo";

            case MATCH_PHOTO_ID:
                return "vnd.android.cursor.item/vnd.com.sampleworks.photo";

            case MATCH_PHOTO_IMAGE:
            case MATCH_PHOTO_IMAGE_ID:
                return "image/jpeg";

            case MATCH_PHOTO_DIARY:
                return "vnd.android.cursor.dir/vnd.com.sampleworks.photodiary";

            case MATCH_PHOTO_DIARY_ID:
                return "vnd.android.cursor.item/vnd.com.sampleworks.photodiary";

            case MATCH_PHOTO_DIARY_IMAGE:
            case MATCH_PHOTO_DIARY_IMAGE_ID:
                return "image/jpeg";

            case MATCH_THUMBNAIL:
                return "vnd.android.cursor.dir/vnd.com.sampleworks.thumbnail";

            case MATCH_THUMBNAIL_ID:
                return "vnd.android.cursor.item/vnd.com.sampleworks.thumbnail";

            case MATCH_WEATHER:
                return "vnd.android.cursor.dir/vnd.com.sampleworks.owmweather";

            case MATCH_WEATHER_ID:
                return "vnd.android.cursor.item/vnd.com.sampleworks.owmweather";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri ret = null;

        switch (uriMatcher.match(uri)) {
            case MATCH_DIARY:
                ret = insertRow("diary", values, DiaryContract.DiaryColumns.diaryDirUri);
                break;

            case MATCH_REGISTRY:
                ret = insertRow("registry", values, DiaryContract.RegistryColumns.registryDirUri);
                break;

            case MATCH_PHOTO:
                ret = insertRow("photo", values, DiaryContract.PhotoColumns.photoDirUri);
                break;

            case MATCH_THUMBNAIL:
                ret = insertRow("thumbnail", values, DiaryContract.ThumbnailColumns.thumbnailDirUri);
                break;

            case MATCH_WEATHER:
                ret = insertRow("owm_weather2_5", values, DiaryContract.WeatherColumns.weatherDirUri);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ret;

    }

    /**
     * Any row id that is not positive is treated as a failed insert and thrown as SQLException.
     * Like queryTable, a locked database gives null.
     */
    Uri insertRow(String tableName, ContentValues values, Uri baseUri) {

        DiaryDatabase db = getDatabase();
        if (db == null)
            return null;

        Uri ret = null;

        // The new row id is appended to the table's content URI. For example, row 15 in the diary
        // table gives the diary content URI followed by /15, and that URI is what observers are
        // notified about.
        long rowId = db.saveRecord(tableName, values);
        if (rowId > 0) {
            ret = ContentUris.withAppendedId(baseUri, rowId);
            getContext().getContentResolver().notifyChange(ret, null);
        } else {
            throw new SQLException("Failed to insert row into " + tableName);
        }

        return ret;

    }
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        int ret;

        switch (uriMatcher.match(uri)) {
            case MATCH_DIARY_ID:
                ret = updateRows("diary", values, where, whereArgs, parseRowId(uri));
                break;

            case MATCH_DIARY:
                ret = updateRows("diary",  values, where, whereArgs, null);
                break;

            case MATCH_REGISTRY_ID:
                ret = updateRows("registry", values, where, whereArgs, parseRowId(uri));
                break;

            case MATCH_REGISTRY:
                ret = updateRows("registry",  values, where, whereArgs, null);
                break;

            case MATCH_PHOTO_ID:
                ret = updateRows("photo", values, where, whereArgs, parseRowId(uri));
                break;

            case MATCH_PHOTO:
                ret = updateRows("photo",  values, where, whereArgs, null);
                break;

            // The combined photo and diary source accepts queries only, so changes must go through
            // the photo or diary URIs.
            case MATCH_PHOTO_DIARY:
            case MATCH_PHOTO_DIARY_ID:
                throw new IllegalArgumentException("update doesn't supported " + uri);

            case MATCH_THUMBNAIL_ID:
                ret = updateRows("thumbnail", values, where, whereArgs, parseRowId(uri));
                break;

            case MATCH_THUMBNAIL:
                ret = updateRows("thumbnail", values, where, whereArgs, null);
                break;

            case MATCH_WEATHER_ID:
                ret = updateRows("owm_weather2_5", values, where, whereArgs, parseRowId(uri));
                break;

            case MATCH_WEATHER:
                ret = updateRows("owm_weather2_5", values, where, whereArgs, null);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (ret > 0)
            getContext().getContentResolver().notifyChange(uri, null);

        return ret;

    }
    /**
     * Returns 0 when the database cannot be opened, which update treats like a no-match and does
     * not notify.
     */
    int updateRows(String tableName, ContentValues values,
            String whereClause, String[] whereArgs, Long rowId) {
        DiaryDatabase db = getDatabase();
        if (db == null)
            return 0;

        String where = buildWhereClause(whereClause, rowId);
        int ret = db.updateRecords(tableName, values, where, whereArgs);

        return ret;

    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        int ret;

        switch (uriMatcher.match(uri)) {
            case MATCH_DIARY_ID:
                ret = deleteRows("diary", whereClause, whereArgs, parseRowId(uri));
                break;

            case MATCH_DIARY:
                ret = deleteRows("diary", whereClause, whereArgs, null);
                break;

            case MATCH_REGISTRY_ID:
                ret = deleteRows("registry", whereClause, whereArgs, parseRowId(uri));
                break;

            case MATCH_REGISTRY:
                ret = deleteRows("registry", whereClause, whereArgs, null);
                break;

            case MATCH_PHOTO_ID:
                ret = deleteRows("photo", whereClause, whereArgs, parseRowId(uri));
                break;

            case MATCH_PHOTO:
                ret = deleteRows("photo", whereClause, whereArgs, null);
                break;

            case MATCH_PHOTO_DIARY:
            case MATCH_PHOTO_DIARY_ID:
                throw new IllegalArgumentException(
                        "delete doesn't supported " + uri);

            case MATCH_THUMBNAIL_ID:
                ret = deleteRows("thumbnail", whereClause, whereArgs, parseRowId(uri));
                break;

            case MATCH_THUMBNAIL:
                ret = deleteRows("thumbnail", whereClause, whereArgs, null);
                break;

            case MATCH_WEATHER_ID:
                ret = deleteRows("owm_weather2_5", whereClause, whereArgs, parseRowId(uri));
                break;

            case MATCH_WEATHER:
                ret = deleteRows("owm_weather2_5", whereClause, whereArgs, null);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (ret > 0)
            getContext().getContentResolver().notifyChange(uri, null);

        return ret;

    }

    /**
     * A null whereClause with a null rowId passes a null selection to deleteRecords.
     */
    int deleteRows(String tableName, String whereClause,
            String[] whereArgs, Long rowId) {

        DiaryDatabase db = getDatabase();
        if (db == null)
            return 0;

        String where = buildWhereClause(whereClause, rowId);
        int ret = db.deleteRecords(tableName, where, whereArgs);

        return ret;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {

        ParcelFileDescriptor ret = null;

        switch (uriMatcher.match(uri)) {
            case MATCH_PHOTO_IMAGE_ID:
            case MATCH_PHOTO_DIARY_IMAGE_ID:

                try {
                    // A locked database or an unknown photo fails before the pipe is made.
                    DiaryDatabase db = getDatabase();
                    // A null database and a null stream are handled the same way, so a locked
                    // store reports FileNotFoundException, not a null descriptor.
                    InputStream photo = db == null ? null : db.openPhotoStream(parseRowId(uri));
                    if (photo == null)
                        throw new FileNotFoundException("No photo for: " + uri.toString());
                    // Index 0 is the read end returned to the caller and index 1 is the write end.
                    // The copier owns the write end, and closing it lets the reader see end of
                    // stream.
                    ParcelFileDescriptor[] pfdPair = ParcelFileDescriptor.createPipe();

                    // The copy runs on its own thread so openFile can return the read end at once.
                    // Writing into a pipe that nobody reads would block the calling thread once
                    // the pipe buffer fills.
                    StreamCopier copy = new StreamCopier(photo,
                            new ParcelFileDescriptor.AutoCloseOutputStream(pfdPair[1]));
                    copy.start();

                    ret = pfdPair[0];

                } catch (IOException e) {
                    throw new FileNotFoundException(
                            "Could not open pipe for: " + uri.toString());
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri.toString());
        }

        return ret;
    }

    /**
     * Copies one input stream to one output stream on a background thread, then closes both. Read
     * or write errors end the copy early, and the streams are still closed in the finally block.
     */
    static class StreamCopier extends Thread {

        InputStream input;
        OutputStream output;

        StreamCopier(InputStream input, OutputStream output) {
            this.input = input;
            this.output = output;
        }

        private void copyStreams() {
            byte[] buffer = new byte[1024];
            int len;

            try {
                // read returns -1 only at end of stream, so the loop stops there. A zero-length
                // read just writes nothing and reads again.
                while ((len = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, len);
                }
                output.flush();
            } catch (IOException e) {

            } finally {
                // Closing the output here closes the pipe's write end through
                // AutoCloseOutputStream. This is what ends the reader's stream, even after a
                // failed copy.
                try {
                    if (input != null)
                        input.close();
                    if (output != null)
                        output.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Static, so one lock is shared by every copier thread. Concurrent openFile calls
         * therefore stream their photos one after another, not in parallel.
         */
        static Object lock = new Object();

        @Override
        public void run() {
            synchronized (lock) {
                copyStreams();
            }
        }

    }

    /**
     * Reads the second path segment, so authority/photo/42 gives 42. The # pattern guarantees
     * digits, but a value beyond the long range still throws NumberFormatException.
     */
    Long parseRowId(Uri uri) {

        Long ret = Long.parseLong(uri.getPathSegments().get(1));

        return ret;
    }

    /**
     * With no row id the caller's clause passes through unchanged, including null. With rowId 7
     * and clause "mood=2" the result is "_id=7 AND (mood=2)". The parentheses keep an OR in the
     * caller's clause from escaping the id restriction.
     */
    String buildWhereClause(String whereClause, Long rowId) {

        String where = null;
        if ((rowId == null))
            where = whereClause;
        else
            where = "_id=" + rowId.toString()
                    + (whereClause == null ? "" : " AND (" + whereClause + ")");

        return where;
    }
}
