/*
 * Exposes the diary app's SQLCipher-backed tables, as listed in Table, through content URIs that
 * name either a whole table or one row as table/#. The query, insert, update and delete methods
 * each check the URI first, open the database through DatabaseHelper and give up quietly when it
 * returns null. They turn a row URI into an "_id = ?" filter placed ahead of the caller's own
 * selection, and notify observers when something changed. Insert acts as an upsert, and diary
 * deletes either remove rows or flag them, depending on whether the row has a rev_id. openFile
 * streams photo bytes through a pipe filled by a background StreamCopier thread.
 */
package com.zennolix.memotto.core.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import app.cloud.UuidCodec;
import app.db.where.ColumnFilter;
import app.db.where.SelectionBuilder;
import app.db.where.WhereClause;

import com.zennolix.memotto.storage.DatabaseHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class MemottoProvider extends ContentProvider {

    /**
     * Set in onCreate, which must run before any other entry point. Its open methods may return
     * null, and every caller checks for that before using the database.
     */
    private DatabaseHelper dbHelper;

    private static final UriMatcher  URI_MATCHER;

    static {
        // Match codes come from Table: ordinal × 10 for a table URI and + 1 for a row URI, so
        // DIARY (ordinal 1) matches as 10 and 11. No code can equal NO_MATCH (-1).
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.zennolix.memotto.provider2", Table.REGISTRY.tableName,      Table.REGISTRY.matchCode);
        // "#" only matches a path segment made of digits, so getIdFromUri can parse segment 1 of
        // any matched row URI as a number.
        URI_MATCHER.addURI("com.zennolix.memotto.provider2", Table.REGISTRY.tableName + "/#",     Table.REGISTRY.itemMatchCode);
        URI_MATCHER.addURI("com.zennolix.memotto.provider2", Table.DIARY.tableName,         Table.DIARY.matchCode);
        URI_MATCHER.addURI("com.zennolix.memotto.provider2", Table.DIARY.tableName + "/#",        Table.DIARY.itemMatchCode);
        URI_MATCHER.addURI("com.zennolix.memotto.provider2", Table.PHOTO.tableName,         Table.PHOTO.matchCode);
        URI_MATCHER.addURI("com.zennolix.memotto.provider2", Table.PHOTO.tableName + "/#",        Table.PHOTO.itemMatchCode);
        URI_MATCHER.addURI("com.zennolix.memotto.provider2", Table.THUMBNAIL.tableName,     Table.THUMBNAIL.matchCode);
        URI_MATCHER.addURI("com.zennolix.memotto.provider2", Table.THUMBNAIL.tableName + "/#",    Table.THUMBNAIL.itemMatchCode);
        URI_MATCHER.addURI("com.zennolix.memotto.provider2", Table.OWM_WEATHER2_5.tableName, Table.OWM_WEATHER2_5.matchCode);
        URI_MATCHER.addURI("com.zennolix.memotto.provider2", Table.OWM_WEATHER2_5.tableName + "/#",Table.OWM_WEATHER2_5.itemMatchCode);
        URI_MATCHER.addURI("com.zennolix.memotto.provider2", Table.PHOTO_DIARY.tableName,     Table.PHOTO_DIARY.matchCode);
        URI_MATCHER.addURI("com.zennolix.memotto.provider2", Table.PHOTO_DIARY.tableName + "/#",    Table.PHOTO_DIARY.itemMatchCode);
        URI_MATCHER.addURI("com.zennolix.memotto.provider2", Table.PHOTO_IMAGE.tableName,     Table.PHOTO_IMAGE.matchCode);
        URI_MATCHER.addURI("com.zennolix.memotto.provider2", Table.PHOTO_IMAGE.tableName + "/#",    Table.PHOTO_IMAGE.itemMatchCode);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        validateUri(uri);
        final SQLiteDatabase db = dbHelper.openWritable();
        // Without a key there is no database: nothing is deleted.
        if (db == null) return 0;
        int deleted = 0;
        // validateUri has already accepted one of the registered patterns, so segment 0 always
        // exists and is one of the Table names.
        final String tableName = uri.getPathSegments().get(0);
        if (tableName.equals(Table.DIARY.tableName)) {
            // Diary rows go through deleteDiariesByUri. It may flag rows instead of removing them,
            // and flagged rows count toward the returned total too.
            deleted += deleteDiariesByUri(uri, selection, selectionArgs);
        } else {
            selection = buildSelection(uri, selection);
            selectionArgs = buildSelectionArgs(uri, selectionArgs);
            deleted += db.delete(tableName, selection, selectionArgs);
        }

        // Observers registered on the given URI are notified only when at least one diary, or one
        // row of another table, was removed or flagged.
        if (deleted > 0) getResolver().notifyChange(uri, null);
        return deleted;
    }

    public String getType(Uri uri) {
        final int match = URI_MATCHER.match(uri);
        // Takes the first Table whose dir or item code equals the match. An unmatched URI yields
        // -1, which equals no code and ends in the exception.
        for (Table table: Table.values()) {
            if (match == table.matchCode) return table.dirMimeType;
            if (match == table.itemMatchCode) return table.itemMimeType;
        }
        throw new IllegalArgumentException("unknown uri : " + uri);
    }

    public Uri insert(Uri uri, ContentValues values) {
        validateUri(uri);
        final SQLiteDatabase db = dbHelper.openWritable();
        if (db == null) return null;
        final String tableName = uri.getPathSegments().get(0);

        long id = -1L;
        // Diary, photo and thumbnail rows are matched by their "id" value; other tables are matched
        // by "diary_id", registry rows by "key", or by the first row of the table when neither is
        // given.
        if (isSyncedTable(tableName)) {
            id = resolveConflict(db, tableName, values);
        } else {
            id = findRecordId(db, tableName, values);
        }
        // A found _id means the existing row is overwritten in place. The id comes from the
        // database as a long, so building the clause with string concatenation cannot inject text.
        if (id != -1L) {
            db.update(tableName, values, "_id=" + id, null);
        } else {
            // Reached when no matching row exists, or when resolveConflict moved a dirty local row
            // aside. In that case the incoming values become a new row under the original id.
            id = db.insert(tableName, null, values);
        }

        final ContentResolver resolver = getResolver();
        Uri result = ContentUris.withAppendedId(uri, id);
        resolver.notifyChange(result, null);

        return result;
    }

    private String[] buildSelectionArgs(Uri uri, String[] selectionArgs) {
        final List<String> segments = uri.getPathSegments();
        // A table URI leaves the arguments untouched. A row URI puts its id first, because
        // buildSelection puts its "_id = ?" placeholder first. For example, diary/7 with ["x"]
        // gives ["7", "x"].
        if (segments.size() == 1) return selectionArgs;
        if (selectionArgs == null || selectionArgs.length == 0) return new String[] {
                segments.get(1)
        };
        final String[] newArgs = new String[selectionArgs.length + 1];
        newArgs[0] = segments.get(1);
        System.arraycopy(selectionArgs, 0, newArgs, 1, selectionArgs.length);
        return newArgs;
    }

    private String buildSelection(Uri uri, String selection) {
        if (uri.getPathSegments().size() == 1) return selection;
        // For diary/7 with "mood=?" the result is "_id = ? AND (mood=?)". The parentheses keep an
        // OR in the caller's selection from escaping the row limit.
        return "_id = ?" + (selection == null? "" : " AND (" + selection + ")");
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final int match = URI_MATCHER.match(uri);
        // Only row URIs of PHOTO_IMAGE and PHOTO_DIARY are served, and both read the photo stream
        // for the numeric id in the URI.
        if (match == Table.PHOTO_IMAGE.itemMatchCode || match == Table.PHOTO_DIARY.itemMatchCode) {
            ParcelFileDescriptor[] pipe;
            try {
                // Without a key or a photo row there is nothing to stream, and no pipe is made.
                InputStream is = dbHelper.openPhotoStream(getIdFromUri(uri));
                // FileNotFoundException is an IOException, so this one is caught below and
                // rethrown with the "Could not open pipe" message.
                if (is == null) throw new FileNotFoundException("No photo for: " + uri.toString());
                pipe = ParcelFileDescriptor.createPipe();
                // The copier writes into the write end and closes it when done. Through
                // AutoCloseOutputStream that closes the pipe side, and the reader of pipe[0] sees
                // end of stream.
                StreamCopier copier = new StreamCopier(is, new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]));
                copier.start();
            } catch (IOException e) {
                throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
            }
            return pipe[0];
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        validateUri(uri);
        final SQLiteDatabase db = dbHelper.openReadable();
        if (db == null) return null;
        final String table = uri.getPathSegments().get(0);
        final Cursor c = db.query(table, projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs)
                , null, null, sortOrder, null); // limit
        // Ties the cursor to this URI, so the notifyChange calls made by insert, update and delete
        // prompt cursor observers to reload.
        c.setNotificationUri(getResolver(), uri);
        return c;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        validateUri(uri);
        final SQLiteDatabase db = dbHelper.openWritable();
        if (db == null) return 0;
        final String table = uri.getPathSegments().get(0);
        // Row URIs limit the update to that _id through the same selection and argument builders
        // used by query and delete.
        final int result = db.update(table, values, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
        if (result > 0) getResolver().notifyChange(uri, null);
        return result;
    }

    private void validateUri(Uri uri) {
        final int match = URI_MATCHER.match(uri);
        for (Table table: Table.values()) {
            // Returning silently for both dir and row codes lets callers go on. Anything else is
            // rejected before the database is opened.
            if (match == table.matchCode) return;
            if (match == table.itemMatchCode) return;
        }
        throw new IllegalArgumentException("unknown uri : " + uri);
    }
    private ContentResolver getResolver() {
        return checkedContext().getContentResolver();
    }

    private Context checkedContext() {
        Context context = getContext();
        // getContext returns null until the provider is attached, and then resolver access fails
        // with this exception.
        if (context == null) throw new RuntimeException();
        return context;
    }

    /**
     * Returns the _id to overwrite, or -1 to insert. The existing row is looked up by its "id"
     * column; when none is found, or the incoming id is null or empty, the result is -1. A clean
     * match (dirty_flg other than 1) returns its _id. A dirty match gets a new generated id and
     * conflict_flg = 1, and -1 is returned, so both versions are kept.
     */
    private long resolveConflict(SQLiteDatabase db, String tableName, ContentValues values) {
        long id = -1;
        int dirty_flg = 0;
        String localId = values.getAsString("id");
        Log.d("MemottoProvider", "resolveConfiliction id: " + localId);
        if (localId == null || localId.length() == 0) return id;
        String[] projection = new String[]{
                "_id"
                ,"dirty_flg"
        };
        String[] selection = {localId};
        Log.d("MemottoProvider", "resolveConfiliction query: (id=?) with " + Arrays.toString(selection));
        Cursor c = db.query(tableName, projection
                , "id=?", selection
                , null, null, null, null);
        if (c.moveToFirst()) {
            int idx = c.getColumnIndex("_id");
            // Only the first row matching "id" is read; any further rows with the same id are not
            // inspected.
            if (idx != -1) id = c.getLong(idx);
            idx = c.getColumnIndex("dirty_flg");
            if (idx != -1) dirty_flg = c.getInt(idx);
        }
        c.close();
        Log.d("MemottoProvider", "resolveConfiliction dirtyFlg: " + dirty_flg);
        if (dirty_flg == 1) {
            String genId = UuidCodec.generateId();
            // 派生するデータの参照IDを変更する
            if (tableName.equals(Table.DIARY.tableName)) {
                // Runs while the children still carry localId, so weather, photo and thumbnail
                // rows follow the renamed local diary, not the incoming one.
                reassignDiaryId(db, localId, genId);
            }
            ContentValues cv = new ContentValues();
            cv.put("id", genId);
            cv.put("conflict_flg", 1);
            // Renames every row that still carries localId, not only the one whose _id was read
            // above.
            db.update(tableName, cv, "id=?", selection);
            id = -1L;
        }
        return id;
    }

    private boolean isSyncedTable(String tableName) {
        // Only these three tables get conflict handling. OWM_WEATHER2_5 carries the same sync
        // columns but is upserted through findRecordId.
        return tableName.equals(Table.DIARY.tableName)
                || tableName.equals(Table.PHOTO.tableName)
                || tableName.equals(Table.THUMBNAIL.tableName);
    }

    private void reassignDiaryId(SQLiteDatabase db, String localId, String genId) {
        ContentValues cv = new ContentValues();
        cv.put("diary_id", genId);
        String[] selection = {localId};
        // Each child table is repointed by diary_id; rows of other tables are untouched.
        db.update(Table.OWM_WEATHER2_5.tableName, cv, "diary_id=?", selection);
        db.update(Table.PHOTO.tableName, cv, "diary_id=?", selection);
        db.update(Table.THUMBNAIL.tableName, cv, "diary_id=?", selection);
    }

    private long findRecordId(SQLiteDatabase db, String tableName, ContentValues values) {
        long id = -1L;
        String[] projection = { "_id" };
        SelectionBuilder builder = new SelectionBuilder();
        // diary_id takes precedence over key when both are present. Of several matching rows, the
        // first one returned supplies the _id.
        if (values.containsKey("diary_id")) {
            String diaryId = values.getAsString("diary_id");
            builder.add(new ColumnFilter("diary_id", diaryId));
        } else if (values.containsKey("key")) {
            builder.add(new ColumnFilter("key", values.getAsString("key")));
        }
        Cursor cursor = db.query(tableName, projection, builder.toSql(), builder.getArgs(), null, null, null, null);
        if (cursor.moveToFirst()) {
            int idx = cursor.getColumnIndex("_id");
            if (idx != -1) {
                id = cursor.getLong(idx);
            }
        }
        cursor.close();
        return id;
    }

    // 未同期の日記データの削除処理
    private int deleteDiaries(SQLiteDatabase db, List<String> diaryIdList) {
        int result = 0;
        String tableName = Table.DIARY.tableName;
        for (String diaryId: diaryIdList) {
            WhereClause diarySelection = new ColumnFilter("id", diaryId);
            // Only diary rows add to the result; the weather, photo and thumbnail rows removed
            // with them are not counted. An empty list returns 0.
            result += db.delete(tableName, diarySelection.toSql(), diarySelection.getArgs());
            WhereClause whereClause = new ColumnFilter("diary_id", diaryId);
            String selection = whereClause.toSql();
            String[] selectionArgs = whereClause.getArgs();
            db.delete(Table.OWM_WEATHER2_5.tableName, selection, selectionArgs);
            db.delete(Table.PHOTO.tableName, selection, selectionArgs);
            db.delete(Table.THUMBNAIL.tableName, selection, selectionArgs);
        }
        return result;
    }

    // 与えられた条件にマッチするローカルデータを仕分けして削除する
    //  * 未同期データ: 物理削除
    //  * 同期済データ: 削除フラグの設定
    private int deleteDiariesByUri(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        // delete has already confirmed that openWritable returned a database, so this second call
        // is not checked for null.
        SQLiteDatabase db = dbHelper.openWritable();
        String tableName = Table.DIARY.tableName;
        // selection でフィルタして処理する
        List<String> deleteIdList = new ArrayList<>();
        List<String> deletedIdList = new ArrayList<>();
        // (1) まず同期済/未同期で分ける
        Cursor cursor = db.query(tableName
                , new String[] {"id", "rev_id"}, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                int idx = cursor.getColumnIndexOrThrow("id");
                String id = cursor.getString(idx);
                idx = cursor.getColumnIndexOrThrow("rev_id");
                // A null or empty rev_id puts the row in deleteIdList (removed outright); any
                // other value puts it in deletedIdList (flagged only).
                if (TextUtils.isEmpty(cursor.getString(idx))) {
                    deleteIdList.add(id);
                } else {
                    deletedIdList.add(id);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // (2-a) 未同期データは物理削除
        result += deleteDiaries(db, deleteIdList);
        // (2-b) 同期済みデータは削除フラグを付ける
        result += markDiariesDeleted(db, deletedIdList);

        return result;
    }

    // ローカルの日記データと付随するデータを論理削除
    // id のリストを元に上書きする
    private int markDiariesDeleted(SQLiteDatabase db, List<String> diaryIdList) {
        int result = 0;
        if (diaryIdList.size() > 0) {
            ContentValues values = new ContentValues();
            values.put("deleted_flg", 1);
            // Setting dirty_flg to 1 means a later insert with the same id goes through
            // resolveConflict's conflict branch instead of overwriting this flagged row.
            values.put("dirty_flg", 1);
            for (String deleteId : diaryIdList) {
                WhereClause whereClause = new ColumnFilter("id", deleteId);
                String selection = whereClause.toSql();
                String[] selectionArgs = whereClause.getArgs();
                // The count covers only diary rows; flagged child rows are not added.
                result += db.update(Table.DIARY.tableName, values, selection, selectionArgs);
                WhereClause referenceClause = new ColumnFilter("diary_id", deleteId);
                selection = referenceClause.toSql();
                selectionArgs = referenceClause.getArgs();
                db.update(Table.OWM_WEATHER2_5.tableName, values, selection, selectionArgs);
                db.update(Table.PHOTO.tableName, values, selection, selectionArgs);
                db.update(Table.THUMBNAIL.tableName, values, selection, selectionArgs);
            }
        }
        return result;
    }

    Long getIdFromUri(Uri uri) {
        String idString = uri.getPathSegments().get(1);
        // Matched row URIs hold only digits here, but a digit string beyond the long range still
        // throws NumberFormatException.
        return Long.parseLong(idString);
    }

    // Copies a stream into the pipe on its own thread; copies run one at a time.
    static class StreamCopier extends Thread {

        InputStream input;
        OutputStream output;

        /**
         * Static, so it is shared by every copier: a second photo request waits on its thread
         * until the previous copy ends.
         */
        static Object LOCK = new Object();
        StreamCopier(InputStream in, OutputStream out) { input=in; output=out; }
        public void run() {
            synchronized (LOCK) { copyStream(); }
        }

        private void copyStream() {
            int read;
            final byte[] buffer = new byte[1024];
            try {
                // read returns -1 at end of stream; the test is >= 0, so a zero-length read just
                // loops again.
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            } catch (IOException ex) {
            } finally {
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (IOException ex) {}
            }
        }
    }

    /**
     * Each constant yields its table name, the match codes, its content URI and MIME types. For
     * example, OWM_WEATHER2_5 becomes "owm_weather2_5" with codes 40 and 41.
     */
    public enum Table {
        REGISTRY  ("_id", "key", "value"),
        DIARY     ("_id", "dirty_flg", "id", "rev_id", "deleted_flg", "conflict_flg", "conflict_id", "time", "weather1", "weather2", "weather3", "mood", "altitude", "latitude", "longitude", "location", "temperature", "body", "marked"),
        PHOTO     ("_id", "dirty_flg", "id", "rev_id", "deleted_flg", "conflict_flg", "conflict_id", "diary_id", "time", "make", "model", "orientation", "latitude", "longitude", "altitude", "comment", "path"),
        THUMBNAIL ("_id", "dirty_flg", "id", "rev_id", "deleted_flg", "conflict_flg", "conflict_id", "diary_id", "time", "data"),
        OWM_WEATHER2_5 ("_id", "dirty_flg", "id", "rev_id", "deleted_flg", "conflict_flg", "conflict_id", "diary_id", "time", "latitude", "longitude", "name", "temp", "humidity", "temp_min", "temp_max", "pressure", "wind_speed", "wind_deg", "clouds_all", "weather_id", "weather_main", "weather_desc", "weather_icon", "rain_3h", "snow_3h", "sunrise", "sunset"),
        PHOTO_DIARY("_id"),
        PHOTO_IMAGE("_id");

        private final String tableName;
        private final int    matchCode;
        private final int    itemMatchCode;
        public  final Uri    contentUri;
        public  final String itemMimeType;
        public  final String dirMimeType;

        private Table(String...  columns) {
            tableName     = name().toLowerCase();
            // Spacing the codes by ten keeps the dir and row codes of different constants distinct
            // for all seven tables.
            matchCode     = ordinal() * 10;
            itemMatchCode = ordinal() * 10 + 1;
            contentUri    = Uri.parse("content://com.zennolix.memotto.provider2/" + tableName);
            itemMimeType  = "vnd.android.cursor.item/vnd.com.zennolix." + tableName;
            dirMimeType   = "vnd.android.cursor.dir/vnd.com.zennolix."  + tableName;
            Collections.unmodifiableList(Arrays.asList(columns));
        }
    }

}
