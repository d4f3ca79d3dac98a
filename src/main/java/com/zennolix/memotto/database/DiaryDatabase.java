package com.zennolix.memotto.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

import javax.crypto.Cipher;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zennolix.libs0.storage.io.StorageUtils;
import com.zennolix.memotto.app.model.entry.Memo;
import app.helper.CipherFactory;

public class DiaryDatabase {
	/**
	 * The SQLiteOpenHelper.
	 */
	private MemottoDbHelper helper;

	/**
	 * The key for the database and photo files.
	 */
	private byte[] key;

	/**
	 * The key for SQLCipher.
	 */
	private String passphrase;

	/**
	 * The context of the Android
	 */
	private Context context;

	/**
	 * Get/Create database instance.
	 * 
	 * @param key The encryption key of the database.
	 * @param context The context of the Android.
	 */
	public DiaryDatabase(byte[] key, Context context) {
		// The raw key is kept for the photo file ciphers, and its Base64 form is the SQLCipher
		// passphrase. Changing either encoding makes existing databases or photo files unreadable.
		this.key = key;
		this.passphrase = StorageUtils.toBase64(key);
		this.context = context;
	}

	public static void createTables(SQLiteDatabase database) {
		database.execSQL("create table diary ( "
				+ "_id integer primary key autoincrement, id integer not null, "
				+ "deleted_flg integer not null, dirty_flg integer not null, "
				+ "conflict_flg integer not null, conflict_id integer not null, "
				+ "time integer not null, weather1 integer not null, "
				+ "weather2 integer not null, weather3 integer not null, "
				+ "mood integer not null, " + "body text not null );");

		database.execSQL("create table registry ( "
				+ "_id integer primary key autoincrement, key text not null, value text not null );");

	}

	/**
	 * Order matters. The photo table must exist before its altitude and diary_time columns are
	 * added. The diary_time backfill reads diary.time. The view selects photo.latitude,
	 * photo.longitude and photo.altitude, so it must come after those columns exist. Every step
	 * checks before it changes anything, so running this again on a current schema does nothing.
	 */
	public static void migrate(SQLiteDatabase db) {

		addDiaryLocationColumnsIfMissing(db);
		createPhotoAndThumbnailTablesIfMissing(db);
		addAltitudeColumnsIfMissing(db);
		createWeatherTableIfMissing(db);
		addSunColumnsIfMissing(db);
		addPhotoDiaryTimeIfMissing(db);
		ensurePhotoDiaryView(db);
		addMarkedColumnIfMissing(db);
	}

	/**
	 * Add the diary location columns that are missing.
	 */
	public static void addDiaryLocationColumnsIfMissing(SQLiteDatabase db) {
		String[] diaryLocationColumns = { "latitude", "longitude", "location",
				"temperature" };
		// The flags follow the order of the names array, so index 0 is latitude and index 3 is
		// temperature.
		boolean[] diaryLocationFlags = columnsExist(db, "diary",
				diaryLocationColumns);
		if (!diaryLocationFlags[0]) {
			db.execSQL("ALTER TABLE diary ADD latitude real;");
		}
		if (!diaryLocationFlags[1]) {
			db.execSQL("ALTER TABLE diary ADD longitude real;");
		}
		if (!diaryLocationFlags[2]) {
			db.execSQL("ALTER TABLE diary ADD location text;");
		}
		if (!diaryLocationFlags[3]) {
			db.execSQL("ALTER TABLE diary ADD temperature real;");
		}
	}

	/**
	 * Create the photo and thumbnail tables when missing.
	 */
	public static void createPhotoAndThumbnailTablesIfMissing(SQLiteDatabase db) {
		if (!tableExists(db, "photo")) {
			db.execSQL("create table photo ( "
					+ "_id integer primary key autoincrement, id integer not null, "
					+ "deleted_flg integer not null, dirty_flg integer not null, "
					+ "conflict_flg integer not null, conflict_id integer not null, "
					+ "diary_id integer not null, time integer not null, "
					+ "make text not null, model text not null, "
					+ "orientation integer not null, "
					+ "comment text not null, path text not null );");
		}
		if (!tableExists(db, "thumbnail")) {
			db.execSQL("create table thumbnail ( "
					+ "_id integer primary key autoincrement, id integer not null, "
					+ "time integer not null, data blob not null );");
		}
	}

	/**
	 * Add altitude columns when missing.
	 */
	public static void addAltitudeColumnsIfMissing(SQLiteDatabase db) {
		String[] altitudeColumn = { "altitude" };
		boolean[] altitudeFlags = columnsExist(db, "diary", altitudeColumn);
		if (!altitudeFlags[0]) {
			db.execSQL("ALTER TABLE diary ADD altitude real;");
		}

		String[] photoAltitudeColumns = { "latitude", "longitude", "altitude" };
		boolean[] photoAltitudeFlags = columnsExist(db, "photo",
				photoAltitudeColumns);
		if (!photoAltitudeFlags[0]) {
			db.execSQL("ALTER TABLE photo ADD latitude real;");
		}
		if (!photoAltitudeFlags[1]) {
			db.execSQL("ALTER TABLE photo ADD longitude real;");
		}
		if (!photoAltitudeFlags[2]) {
			db.execSQL("ALTER TABLE photo ADD altitude real;");
		}
	}

	/**
	 * Create weather table when missing.
	 */
	public static void createWeatherTableIfMissing(SQLiteDatabase db) {
		if (!tableExists(db, "owm_weather2_5")) {
			db.execSQL("create table owm_weather2_5 ( "
					+ "_id integer primary key autoincrement, id integer not null, "
					+ "deleted_flg integer not null, dirty_flg integer not null, "
					+ "conflict_flg integer not null, conflict_id integer not null, "
					+ "diary_id integer not null, time integer not null, "
					+ "latitude real not null, longitude real not null, "
					+ "name text not null, "
					+ "temp real not null, humidity real not null, "
					+ "temp_min real, temp_max real, "
					+ "pressure real not null, wind_speed real not null, "
					+ "wind_deg real not null, clouds_all real not null, "
					+ "weather_id integer, weather_main text, "
					+ "weather_desc text, weather_icon text, "
					+ "rain_3h real, snow_3h real );");
		}
	}

	/**
	 * Add sunrise and sunset columns when missing.
	 */
	public static void addSunColumnsIfMissing(SQLiteDatabase db) {
		String[] sunColumns = { "sunrise", "sunset" };
		boolean[] sunFlags = columnsExist(db, "owm_weather2_5", sunColumns);
		if (!sunFlags[0]) {
			db.execSQL("ALTER TABLE owm_weather2_5 ADD sunrise integer;");
		}
		if (!sunFlags[1]) {
			db.execSQL("ALTER TABLE owm_weather2_5 ADD sunset integer;");
		}
	}

	/**
	 * Add the photo.diary_time column when missing and run the backfill.
	 */
	public static void addPhotoDiaryTimeIfMissing(SQLiteDatabase db) {
		String[] diaryTimeColumn = { "diary_time" };
		boolean[] diaryTimeFlags = columnsExist(db, "photo", diaryTimeColumn);
		if (!diaryTimeFlags[0]) {
			db.execSQL("ALTER TABLE photo ADD diary_time integer;");
			// This fills existing photo rows from their diary. A photo whose diary_id matches no
			// diary row gets NULL.
			db.execSQL("UPDATE photo SET diary_time = "
					+ "(SELECT time FROM diary WHERE id = photo.diary_id );");
		}
	}

	/**
	 * Create the photo_diary view, dropping and recreating it when it already exists.
	 */
	public static void ensurePhotoDiaryView(SQLiteDatabase db) {
		// When the view already exists it is dropped and created again, so it always reflects the
		// current select list.
		if (!viewExists(db, "photo_diary")) {
			db.execSQL("create view photo_diary as select photo._id, photo.id, "
					+ "photo.deleted_flg, photo.dirty_flg, "
					+ "photo.conflict_flg, photo.conflict_id, "
					+ "photo.diary_id, diary.time, "
					+ "diary.mood, diary.body, "
					+ "photo.make, photo.model, "
					+ "photo.orientation, "
					+ "photo.comment, photo.path, "
					+ "photo.latitude, photo.longitude, photo.altitude "
					+ " from photo, diary where photo.diary_id = diary.id");
		} else {
			db.execSQL("drop view photo_diary;");
			db.execSQL("create view photo_diary as select photo._id, photo.id, "
					+ "photo.deleted_flg, photo.dirty_flg, "
					+ "photo.conflict_flg, photo.conflict_id, "
					+ "photo.diary_id, diary.time, "
					+ "diary.mood, diary.body, "
					+ "photo.make, photo.model, "
					+ "photo.orientation, "
					+ "photo.comment, photo.path, "
					+ "photo.latitude, photo.longitude, photo.altitude "
					+ " from photo, diary where photo.diary_id = diary.id");
		}
	}

	/**
	 * Add the diary.marked column when missing.
	 */
	public static void addMarkedColumnIfMissing(SQLiteDatabase db) {
		String[] markedColumn = { "marked" };
		boolean[] markedFlags = columnsExist(db, "diary", markedColumn);
		if (!markedFlags[0]) {
			db.execSQL("ALTER TABLE diary ADD marked integer;");
			// Rows that existed before the column was added are set to 0 instead of being left
			// NULL.
			db.execSQL("UPDATE diary SET marked = 0 " + " WHERE marked IS NULL;");
		}
	}

	public static void addLocationColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE diary ADD latitude real;");
		db.execSQL("ALTER TABLE diary ADD longitude real;");
		db.execSQL("ALTER TABLE diary ADD location text;");
		db.execSQL("ALTER TABLE diary ADD temperature real;");
	}

	public static void createPhotoTables(SQLiteDatabase db) {
		db.execSQL("create table photo ( "
				+ "_id integer primary key autoincrement, id integer not null, "
				+ "deleted_flg integer not null, dirty_flg integer not null, "
				+ "conflict_flg integer not null, conflict_id integer not null, "
				+ "diary_id integer not null, time integer not null, "
				+ "make text not null, model text not null, "
				+ "orientation integer not null, "
				+ "comment text not null, path text not null );");
		db.execSQL("create table thumbnail ( "
				+ "_id integer primary key autoincrement, id integer not null, "
				+ "time integer not null, data blob not null );");
	}

	public static void addAltitudeColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE diary ADD altitude real;");
		db.execSQL("ALTER TABLE photo ADD latitude real;");
		db.execSQL("ALTER TABLE photo ADD longitude real;");
		db.execSQL("ALTER TABLE photo ADD altitude real;");
	}

	public static void createWeatherTable(SQLiteDatabase db) {
		db.execSQL("create table owm_weather2_5 ( "
				+ "_id integer primary key autoincrement, id integer not null, "
				+ "deleted_flg integer not null, dirty_flg integer not null, "
				+ "conflict_flg integer not null, conflict_id integer not null, "
				+ "diary_id integer not null, time integer not null, "
				+ "latitude real not null, longitude real not null, "
				+ "name text not null, "
				+ "temp real not null, humidity real not null, "
				+ "temp_min real, temp_max real, "
				+ "pressure real not null, wind_speed real not null, "
				+ "wind_deg real not null, clouds_all real not null, "
				+ "weather_id integer, weather_main text, "
				+ "weather_desc text, weather_icon text, "
				+ "rain_3h real, snow_3h real );");
	}

	public static void addSunColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE owm_weather2_5 ADD sunrise integer;");
		db.execSQL("ALTER TABLE owm_weather2_5 ADD sunset integer;");
	}

	public static void addPhotoDiaryTime(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE photo ADD diary_time integer;");
		db.execSQL("UPDATE photo SET diary_time = "
				+ "(SELECT time FROM diary WHERE id = photo.diary_id );");
	}

	public static void createPhotoDiaryView(SQLiteDatabase db) {
		db.execSQL("create view photo_diary as select photo._id, photo.id, "
				+ "photo.deleted_flg, photo.dirty_flg, "
				+ "photo.conflict_flg, photo.conflict_id, "
				+ "photo.diary_id, diary.time, " + "diary.mood, diary.body, "
				+ "photo.make, photo.model, " + "photo.orientation, "
				+ "photo.comment, photo.path, "
				+ "photo.latitude, photo.longitude, photo.altitude "
				+ " from photo, diary where photo.diary_id = diary.id");
	}

	public static void addMarkedColumn(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE diary ADD marked integer;");
		db.execSQL("UPDATE diary SET marked = 0 " + " WHERE marked IS NULL;");
	}

	/**
	 * Checks whether a table has the specified columns.
	 * 
	 * @param db       Database
	 * @param table	The table
	 * @param columns	The columns to check (array)
	 * @return	boolean array.
	 */
	public static boolean[] columnsExist(SQLiteDatabase db, String table, String[] columns) {
		boolean[] result = new boolean[columns.length];

		Cursor data = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		int columnNameIndex = data.getColumnIndex("name");

		if (data.moveToFirst()) {
			do {
				String tableColumn = data.getString(columnNameIndex);
				for (int i = 0; i < columns.length; i++) {
					// The result arrives in the same order as columns. Names that are not found
					// stay false.
					if (columns[i].equals(tableColumn)) {
						result[i] = true;
						break;
					}
				}
			} while (data.moveToNext());
		}

		data.close();

		return result;
	}

	/**
	 * Checks existence of a view.
	 * 
	 * @param db Database
	 * @param name Name of view to find.
	 * @return	True if the view was found.
	 */
	public static boolean viewExists(SQLiteDatabase db, String name) {
		String viewQuery = "select count(*) from sqlite_master where type='view' and name=?";
		int count = 0;

		Cursor data = db.rawQuery(viewQuery, new String[] { String.valueOf(name) });
		if (data.moveToFirst()) {
			count = data.getInt(0);
		}

		data.close();

		return count > 0;
	}

	/**
	 * Seed the `diary` table from the bundled assets/diary.json file. The
	 * entries get consecutive ids starting at nextId().
	 *
	 * @param db The SQLiteDatabase to seed into.
	 * @param context The application Context, used to open the asset.
	 */
	public static void seedDiaryFromAssets(SQLiteDatabase db, Context context) {
		try {
			importDiaryJson(db, context);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static void importDiaryJson(SQLiteDatabase db, Context context)
			throws IOException, JSONException {

		AssetManager assets = context.getAssets();
		// Only the first line of the asset is read, so the whole JSON array must sit on a single
		// line.
		InputStream in = assets.open("diary.json");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String contentString;
		try {
			contentString = reader.readLine();
		} finally {
			reader.close();
		}

		JSONArray root = new JSONArray(contentString);
		int recordCount = root.length();
		// All inserts commit together. A bad record throws before setTransactionSuccessful, so
		// none of the rows are kept.
		db.beginTransaction();
		// Ids are taken in the same transaction, continuing from the current maximum. For example,
		// with max(id) 7 and three records, the new ids are 8, 9 and 10.
		int counter = nextId(db, "diary");
		try {
			ContentValues values;
			for (int i = 0; i < recordCount; i++) {
				JSONObject json = root.getJSONObject(i);
				Memo record = Memo.fromJson(json);
				values = record.toContentValues();
				values.put("id", counter++);
				db.insert("diary", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Tests existence of a table.
	 * 
	 * @param db Database
	 * @param name Name of table to find.
	 * @return True if the specified table was found.
	 */
	public static boolean tableExists(SQLiteDatabase db, String name) {
		String viewQuery = "select count(*) from sqlite_master where type='table' and name=?";
		int count = 0;

		Cursor data = db.rawQuery(viewQuery, new String[] { String.valueOf(name) });
		if (data.moveToFirst()) {
			count = data.getInt(0);
		}

		data.close();

		return count > 0;
	}

	/**
	 * The helper is created on first use and reused after that. Each call opens the database with
	 * the SQLCipher passphrase.
	 */
	public SQLiteDatabase getReadableDatabase() {
		if (helper == null) {
			helper = new MemottoDbHelper(context);
		}
		return helper.getReadableDatabase(passphrase);
	}

	/**
	 * Save a record.
	 * 
	 * @param table Table name.
	 * @param values The data to replace.
	 * @return The rowId of inserted record.
	 */
	public long saveRecord(String table, ContentValues values) {

		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return -1;
		}

		long rowId = -1;
		boolean isDirty = false;

		// A null id never looks for an existing row and always inserts. An id of 0 means a new id
		// is assigned from nextId.
		Integer serialId = values.getAsInteger("id");

		if (serialId != null) {
			if (serialId == 0) {
				serialId = nextId(db, table);
				values.put("id", serialId);
			}
		}

		if (serialId != null) {
			String selection = "id=?";
			String[] args = { serialId.toString() };
			Cursor data = db.query(table, null, selection, args, null, null, null,
					null);
			if (data.moveToFirst()) {
				int idColumn = data.getColumnIndex("_id");
				if (idColumn != -1) {
					rowId = data.getLong(idColumn);
				}
				int dirtyFlgColumn = data.getColumnIndex("dirty_flg");
				if (dirtyFlgColumn != -1) {
					if (data.getInt(dirtyFlgColumn) == 1) {
						isDirty = true;
					}
				}
			}
			data.close();

			// The existing dirty row keeps its data but moves to a new id and gets conflict_flg 1.
			// The incoming values are then inserted under the original id, so both versions
			// survive.
			if (isDirty) {
				// Move the dirty record aside under a new id and mark it as a conflict
				ContentValues recordValues = new ContentValues();
				recordValues.put("id", nextId(db, table));
				recordValues.put("conflict_flg", 1);
				db.update(table, recordValues, selection, args);
				// Insert the given values as a new record.
				rowId = -1;
			}
		}

		if (rowId != -1) {
			// update the existing record.
			if ("photo".equals(table)) {
				// Photo bytes live in files and are never written to the photo table. An update
				// drops them and leaves the file untouched.
				values.remove("data");
			}
			db.update(table, values, "_id=" + rowId, null);
			return rowId;
		} else {
			// insert a new record.
			if ("photo".equals(table)) {
				// Inserting a photo first writes the encrypted file and sets path. If data is
				// absent, nothing is inserted and -1 is returned.
				if (!storePhotoFile(values, CipherFactory.createCipher(key, Cipher.ENCRYPT_MODE))) {
					return -1;
				}
			}
			return db.insert(table, null, values);
		}
	}

	public SQLiteDatabase getWritableDatabase() {
		if (helper == null) {
			helper = new MemottoDbHelper(context);
		}
		return helper.getWritableDatabase(passphrase);
	}

	/**
	 * Returns 0 when the query yields no row. A NULL in the first column is read through getInt.
	 */
	static int queryInt(SQLiteDatabase db, String query) {
		int value = 0;
		Cursor data = db.rawQuery(query, null);
		if (data.moveToFirst()) {
			value = data.getInt(0);
		}
		data.close();
		return value;
	}

	/**
	 * Update records.
	 * 
	 * @param table Table
	 * @param values Data
	 * @param whereClause	Where condition
	 * @param whereArgs	Where argument
	 * @return Number of affected rows
	 */
	public int updateRecords(String table, ContentValues values,
							 String whereClause, String[] whereArgs) {

		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	/**
	 * Delete specified records from database.
	 * 
	 * @param table	Table
	 * @param whereClause	Where clause
	 * @param whereArgs	Where argument
	 * @return Number of affected rows
	 */
	public int deleteRecords(String table, String whereClause, String[] whereArgs) {
		if ("photo".equals(table)) {
			// This runs before the rows change, while the where clause still matches them and
			// their paths can be read.
			deletePhotoFiles(whereClause, whereArgs);
		}
		SQLiteDatabase db = getWritableDatabase();
		// Local-only rows, which have a negative id, in syncable tables are kept as tombstones
		// with deleted_flg and dirty_flg set rather than being removed. Only the first matching
		// row decides which branch applies to all rows.
		if (isSyncable(table) && isLocalOnlyRecord(db, table, whereClause, whereArgs)) {
			ContentValues setFlgs = new ContentValues();
			setFlgs.put("deleted_flg", 1);
			setFlgs.put("dirty_flg", 1);
			return db.update(table, setFlgs, whereClause, whereArgs);
		}
		return db.delete(table, whereClause, whereArgs);
	}

	boolean isLocalOnlyRecord(SQLiteDatabase db, String table, String whereClause,
							  String[] whereArgs) {
		boolean value = false;

		Cursor data = db.query(table, null, whereClause, whereArgs, null, null,
				null, null);
		if (data.moveToFirst()) {
			int idColumn = data.getColumnIndex("id");
			if (idColumn != -1) {
				int serialId = data.getInt(idColumn);
				// A negative id marks a row that has only ever existed locally.
				if (serialId < 0) {
					// is local only record
					value = true;
				}
			}
		}
		data.close();

		return value;
	}

	boolean isSyncable(String table) {
		// thumbnails are not synchronized.
		return !"thumbnail".equals(table);
	}

	public static int nextId(SQLiteDatabase db, String table) {
		// queryInt yields 0 when the table is empty. Negative local ids are clamped, so
		// server-style ids start at 1. For example, if the ids are -3 and -1, max is -1, it is
		// raised to 0, and the method returns 1.
		int max = queryInt(db, "select max(id) from " + table);
		if (max < 0) {
			max = 0;
		}
		return max + 1;
	}

	/**
	 * Store photo data to file.
	 * 
	 * @param values All data of a photo.
	 * @param cipher	Cipher used to encrypt the file
	 * @return	True if stored successfully.
	 */
	boolean storePhotoFile(ContentValues values, Cipher cipher) {

		// Without a data key the caller aborts the insert.
		if (!values.containsKey("data")) {
			return false;
		}
		byte[] data = values.getAsByteArray("data");
		values.remove("data");
		// Empty bytes create no file and leave any existing path value in values as it was.
		if (data.length == 0) {
			return true;
		}

		// A random UUID keeps file names from colliding. The name is stored in path so the file
		// can be opened and deleted later.
		String filename = "photo-" + UUID.randomUUID().toString() + ".jpg";
		values.put("path", filename);

		// Files are private to the app and encrypted with the cipher passed in, which must be
		// in encrypt mode; the stream is closed on success and on failure.
		try (OutputStream output = StorageUtils.openCipherOutput(
					context.openFileOutput(filename, Context.MODE_PRIVATE), cipher)) {
			output.write(data);
			output.flush();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

		System.gc();

		return true;
	}

	/**
	 * Delete photo files.
	 * 
	 * @param whereClause	Where clause
	 * @param whereArgs	Where argument
	 */
	void deletePhotoFiles(String whereClause, String[] whereArgs) {
		Cursor data = getReadableDatabase().query("photo", new String[] { "path" }, whereClause,
				whereArgs, null, null, null, null);
		// Only the first matching row's file is removed.
		if (data.moveToFirst()) {
			int pathColumn = data.getColumnIndex("path");
			if (pathColumn != -1) {
				String filename = data.getString(pathColumn);
				context.deleteFile(filename);
			}
		}
		data.close();
	}

	/**
	 * Get InputStream from photo database associated with the record ID (_id).
	 * 
	 * @param rowId
	 * @return Input stream.
	 * @throws FileNotFoundException
	 */
	public InputStream openPhotoStream(long rowId) throws FileNotFoundException {

		String filename = null;
		Cursor data = getReadableDatabase().query("photo", new String[] { "path" }, "_id=?", new String[] { String.valueOf(rowId) }, null, null, null);
		if (data.moveToFirst()) {
			int pathColumn = data.getColumnIndex("path");
			if (pathColumn != -1) {
				filename = data.getString(pathColumn);
			}
		}
		data.close();
		if (filename == null) {
			// Returns null when no row has this _id.
			return null;
		}

		// Decryption uses the same key as storePhotoFile, so the key must not change while photo
		// files exist.
		Cipher cipher = CipherFactory.createCipher(key, Cipher.DECRYPT_MODE);
		return StorageUtils.openCipherInput(context.openFileInput(filename), cipher);
	}

}
