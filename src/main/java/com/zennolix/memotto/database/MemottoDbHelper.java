/*
 * Opens the app's SQLCipher-encrypted database at schema version 9. A new database is built by
 * running every DiaryDatabase schema step in version order, and an older one by applying only the
 * steps it lacks. On first creation a "rev_no" registry row of 0 is written and diary data is
 * seeded from assets. Every writable open also runs DiaryDatabase.migrate.
 */
package com.zennolix.memotto.database;

import android.content.Context;

import com.zennolix.memotto.app.model.entry.Setting;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQLiteOpenHelperの継承クラス。
 *
 * アプリが使用するデータベースを生成、
 * セットアップ、バージョン管理する
 */
public class MemottoDbHelper extends  SQLiteOpenHelper {

	/** データベースファイル名 */
	private static final String DB_NAME = "memotto.db";

	/** スキーマバージョン */
	private static final int DB_VERSION = 9;

	private Context context;


	/**
	 * コンストラクタ
	 * @param context android.content.Context
	 */
	public MemottoDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context=context;
		this.context.getDatabasePath(DB_NAME);
	}

	/**
	 * テーブルを作成
	 * @param db 暗号化されたデータベースオブジェクト
	 */
	private void createTables(SQLiteDatabase db) {
		// These are the same steps, in the same order, that onUpgrade runs from version 1, so a
		// new schema step must be added both here and as a new case there.
		DiaryDatabase.createTables(db);
		DiaryDatabase.addLocationColumns(db);
		DiaryDatabase.createPhotoTables(db);
		DiaryDatabase.addAltitudeColumns(db);
		DiaryDatabase.createWeatherTable(db);
		DiaryDatabase.addSunColumns(db);
		DiaryDatabase.addPhotoDiaryTime(db);
		DiaryDatabase.createPhotoDiaryView(db);
		DiaryDatabase.addMarkedColumn(db);

	}

	/**
	 * テーブル等の初回生成時処理
	 * @param db 暗号化されたデータベースオブジェクト
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables must exist before insertInitialRevision writes to "registry" and seeds diaries.
		createTables(db);
		insertInitialRevision(db, context);
	}

	/**
	 * 書き込み可能な場合にマイグレーションを実行する
	 * @param db 暗号化されたデータベースオブジェクト
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// A read-only handle cannot take schema changes, so migration waits for a writable open.
		if (db.isReadOnly()) return;

		DiaryDatabase.migrate(db);
	}



	/**
	 * マイグレーションを実行する
	 * @param db 暗号化されたデータベースオブジェクト
	 * @param oldVersion 前バージョン
	 * @param newVersion アップグレード後バージョン
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String operation  = "*** onUpgrade:" + oldVersion + " -> " + newVersion;
		// 前バージョン以降の変更を順に適用する
		switch (oldVersion) {
			// No case has a break, so control falls through: oldVersion 6 runs addPhotoDiaryTime,
			// createPhotoDiaryView and addMarkedColumn. An oldVersion outside 1 to 8 runs nothing,
			// and moving to version 10 needs a case 9 appended here and DB_VERSION raised.
			case 1:
				DiaryDatabase.addLocationColumns(db);
			case 2:
				DiaryDatabase.createPhotoTables(db);
			case 3:
				DiaryDatabase.addAltitudeColumns(db);
			case 4:
				DiaryDatabase.createWeatherTable(db);
			case 5:
				DiaryDatabase.addSunColumns(db);
			case 6:
				DiaryDatabase.addPhotoDiaryTime(db);
			case 7:
				DiaryDatabase.createPhotoDiaryView(db);
			case 8:
				DiaryDatabase.addMarkedColumn(db);
		}
	}

	/**
	 * 初期リビジョン番号を追加する
	 * @param db 暗号化されたデータベースオブジェクト
	 * @param context Android Context
	 */
	private void insertInitialRevision(SQLiteDatabase db, Context context) {
		//メモットリビジョン番号レジストリを追加
		//初期値は常に'0'
		Setting info=new Setting();
		info.setKey("rev_no");
		info.setValue(0);
		// The Setting is turned into ContentValues for the "registry" table, giving it a "rev_no"
		// row with value 0.
		db.insert("registry",null,info.toContentValues());

		DiaryDatabase.seedDiaryFromAssets(db, context);
	}

}
