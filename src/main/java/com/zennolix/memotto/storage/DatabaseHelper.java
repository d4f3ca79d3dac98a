/*
 * Opens the app's SQLCipher-encrypted database, builds its schema on first use and serves
 * decrypted photo files. The encryption key is fetched lazily from the application object and
 * cached. getPassword turns the key into the text password that both open methods pass to
 * SQLCipher, and both open methods return null while no key exists. SQLiteOpenHelper calls
 * onCreate to build the tables and seed the registry, and calls onOpen, which runs migrate only on
 * writable opens. openPhotoStream looks up a file name in the photo table and decrypts that file
 * with the same key.
 */
package com.zennolix.memotto.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.helper.CipherFactory;
import app.db.KeyValueRecord;

import com.zennolix.libs0.storage.io.StorageUtils;
import com.zennolix.memotto.drawable.MemottoAppBase;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.crypto.Cipher;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Used to reach the application object for the key and to open app-private photo files.
	 */
	private Context context;
	/**
	 * Both caches fill lazily: key once getKey gets a non-null answer, password once a key exists;
	 * until then each call tries again.
	 */
	private String password;
	private byte[] key;
	
	public DatabaseHelper(Context context)
	{
		super(context, "memotto.sqlite", null, 1);
		this.context = context;
	}
	
	/**
	 * Asks the application object only while the cache is empty, so a null answer is retried on
	 * the next call and a non-null one is kept.
	 */
	private byte[] getKey()
	{
		if (key == null)
		{
			// the database key is supplied by the application object
			key = ((MemottoAppBase) context.getApplicationContext()).getDatabasePassword();
		}
		return key;
	}
	
	/**
	 * Caches the StorageUtils.toBase64 text of the key; with no key it caches nothing and returns
	 * null, which is the signal both open methods test.
	 */
	private String getPassword()
	{
		if (password == null)
		{
			byte[] key = getKey();
			if (key != null)
			{
				password = StorageUtils.toBase64(key);
			}
		}
		return password;
	}
	
	/**
	 * With a password, SQLiteOpenHelper opens the database with it, creating it on first use;
	 * without one this returns null instead of opening.
	 */
	public SQLiteDatabase openReadable()
	{
		String password = getPassword();
		if (password == null)
		{
			return null;
		}
		SQLiteDatabase db = getReadableDatabase(password);
		return db;
	}
	
	public SQLiteDatabase openWritable()
	{
		String password = getPassword();
		if (password == null)
		{
			return null;
		}
		SQLiteDatabase db = getWritableDatabase(password);
		return db;
	}
	
	/**
	 * SQLiteOpenHelper calls this only for a new database file; the tables must exist before the
	 * registry row is inserted.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		createTables(db);
		insertInitialRevision(db, context);
	}
	
	/**
	 * Read-only connections skip migrate, so any migration happens only through openWritable.
	 */
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		if (db.isReadOnly())
		{}
		else
		{
			migrate(db);
		}
	}
	
	/**
	 * The constructor declares version 1, so this runs only after that number is raised.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{}
	
	private void migrate(SQLiteDatabase db)
	{}
	
	/**
	 * registry holds key/value text pairs; diary, photo, thumbnail and owm_weather2_5 share the
	 * sync columns id, rev_id, the deleted, dirty and conflict flags, conflict_id and local_flg,
	 * which defaults to 1. Nullable real columns hold optional readings.
	 */
	private void createTables(SQLiteDatabase db)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("create table registry");
		sb.append(" ( _id integer primary key autoincrement");
		sb.append(", key text not null");
		sb.append(", value text not null");
		sb.append(" )");
		sb.append(";");
		db.execSQL(sb.toString());
		
		sb.setLength(0);
		sb.append("create table diary");
		sb.append(" ( _id integer primary key autoincrement");
		sb.append(", id text not null");
		sb.append(", rev_id text not null");
		sb.append(", deleted_flg integer not null");
		sb.append(", dirty_flg integer not null");
		sb.append(", conflict_flg integer not null");
		sb.append(", conflict_id text not null");
		sb.append(", local_flg integer not null default 1");
		sb.append(", time integer not null");
		sb.append(", weather1 integer not null");
		sb.append(", weather2 integer not null");
		sb.append(", weather3 integer not null");
		sb.append(", mood integer not null");
		sb.append(", altitude real");
		sb.append(", latitude real");
		sb.append(", longitude real");
		sb.append(", location text");
		sb.append(", temperature real");
		sb.append(", body text not null");
		sb.append(", marked integer not null");
		sb.append(" )");
		sb.append(";");
		db.execSQL(sb.toString());
		
		sb.setLength(0);
		sb.append("create table photo");
		sb.append(" ( _id integer primary key autoincrement");
		sb.append(", id text not null");
		sb.append(", rev_id text not null");
		sb.append(", deleted_flg integer not null");
		sb.append(", dirty_flg integer not null");
		sb.append(", conflict_flg integer not null");
		sb.append(", conflict_id text not null");
		sb.append(", local_flg integer not null default 1");
		// Links to diary.id, the text id, not to diary's integer _id.
		sb.append(", diary_id text not null");
		sb.append(", time integer not null");
		sb.append(", make text not null");
		sb.append(", model text not null");
		sb.append(", orientation integer not null");
		sb.append(", latitude real");
		sb.append(", longitude real");
		sb.append(", altitude real");
		sb.append(", comment text not null");
		sb.append(", path text not null");
		sb.append(" )");
		sb.append(";");
		db.execSQL(sb.toString());
		
		sb.setLength(0);
		sb.append("create table thumbnail");
		sb.append(" ( _id integer primary key autoincrement");
		sb.append(", id text not null");
		sb.append(", rev_id text not null");
		sb.append(", deleted_flg integer not null");
		sb.append(", dirty_flg integer not null");
		sb.append(", conflict_flg integer not null");
		sb.append(", conflict_id text not null");
		sb.append(", local_flg integer not null default 1");
		sb.append(", diary_id text not null");
		sb.append(", time integer not null");
		sb.append(", data blob not null");
		sb.append(" )");
		sb.append(";");
		db.execSQL(sb.toString());
		
		sb.setLength(0);
		sb.append("create table owm_weather2_5");
		sb.append(" ( _id integer primary key autoincrement");
		sb.append(", id text not null");
		sb.append(", rev_id text not null");
		sb.append(", deleted_flg integer not null");
		sb.append(", dirty_flg integer not null");
		sb.append(", conflict_flg integer not null");
		sb.append(", conflict_id text not null");
		sb.append(", local_flg integer not null default 1");
		sb.append(", diary_id text not null");
		sb.append(", time integer not null");
		sb.append(", latitude real not null");
		sb.append(", longitude real not null");
		sb.append(", name text not null");
		sb.append(", temp real not null");
		sb.append(", humidity real not null");
		sb.append(", temp_min real");
		sb.append(", temp_max real");
		sb.append(", pressure real not null");
		sb.append(", wind_speed real not null");
		sb.append(", wind_deg real not null");
		sb.append(", clouds_all real not null");
		sb.append(", weather_id integer");
		sb.append(", weather_main text");
		sb.append(", weather_desc text");
		sb.append(", weather_icon text");
		sb.append(", rain_3h real");
		sb.append(", snow_3h real");
		sb.append(", sunrise integer");
		sb.append(", sunset integer");
		sb.append(" )");
		sb.append(";");
		db.execSQL(sb.toString());
		
		sb.setLength(0);
		// Inner join on diary_id = diary.id, so photos whose diary row is missing do not appear;
		// photo._id is exposed as _id.
		sb.append("create view photo_diary");
		sb.append(" as select photo._id");
		sb.append(", photo.id");
		sb.append(", photo.deleted_flg");
		sb.append(", photo.dirty_flg");
		sb.append(", photo.conflict_flg");
		sb.append(", photo.conflict_id");
		sb.append(", photo.diary_id");
		sb.append(", diary.time");
		sb.append(", diary.mood");
		sb.append(", diary.body");
		sb.append(", photo.make");
		sb.append(", photo.model");
		sb.append(", photo.orientation");
		sb.append(", photo.comment");
		sb.append(", photo.path");
		sb.append(", photo.latitude");
		sb.append(", photo.longitude");
		sb.append(", photo.altitude");
		sb.append("  from photo, diary where photo.diary_id = diary.id");
		db.execSQL(sb.toString());
	}
	
	/**
	 * Seeds registry with a single rev_no entry of 0; KeyValueRecord fills the ContentValues used
	 * for the insert.
	 */
	private void insertInitialRevision(SQLiteDatabase db, Context context)
	{
		KeyValueRecord entry = new KeyValueRecord();
		entry.setKey("rev_no");
		entry.setIntValue(0);
		ContentValues cv = new ContentValues();
		entry.toContentValues(cv);
		db.insert("registry", null, cv);
	}
	
	/**
	 * Returns null when no key is available, no photo row has this _id or its path is null;
	 * otherwise it returns a decrypting stream over the app-private file named by path.
	 */
	public InputStream openPhotoStream(long photoId)
			throws FileNotFoundException
	{
		String fileName = null;
		{
			// openReadable returns null when no key is available.
			SQLiteDatabase db = openReadable();
			if (db == null)
			{
				return null;
			}
			String[] columns = new String[]
			{ "path" };
			String selection = "_id=?";
			String[] selectionArgs = new String[]
			{ String.valueOf(photoId) };
			// Matches the integer _id, not the text id; only the first row is read, and a null
			// path leaves fileName null so the method returns null.
			Cursor c = db.query("photo", columns, selection, selectionArgs, null, null, null);
			if (c.moveToFirst())
			{
				int i = c.getColumnIndex("path");
				if (i != -1)
				{
					fileName = c.getString(i);
				}
			}
			c.close();
		}
		
		InputStream result = null;
		if (fileName != null)
		{
			// Uses the key field directly: openReadable above went through getPassword and getKey,
			// so reaching this line means key is loaded. openFileInput throws
			// FileNotFoundException if the named app-private file is absent, and the caller owns
			// the returned stream.
			Cipher c = CipherFactory.createCipher(key, Cipher.DECRYPT_MODE);
			InputStream base = context.openFileInput(fileName);
			result = StorageUtils.openCipherInput(base, c);
		}
		return result;
	}
}
