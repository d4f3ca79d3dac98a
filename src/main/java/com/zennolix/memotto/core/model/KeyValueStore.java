/*
 * Reads and writes key/value Setting rows in the registry table through a ContentResolver,
 * addressed by DiaryContract.RegistryColumns.registryUri. That URI is null until
 * DiaryContract.setAuthority has run, so it must run before either method is called.
 */
package com.zennolix.memotto.core.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.zennolix.memotto.app.model.entry.Setting;
import app.db.where.ColumnFilter;
import app.db.where.WhereClause;

public class KeyValueStore {
    /**
     * Works as an upsert: it first updates the value on every row whose key matches, and inserts a
     * new row only when no row matched; the key is put into the values only for the insert.
     */
    public static void saveRecord(ContentResolver resolver, String key, String value) {
        Setting setting = new Setting();
        setting.setValue(value);
        ContentValues values = setting.toColumnValues();
        WhereClause where = new ColumnFilter("key", key);
        StringBuilder selection = new StringBuilder(where.toSql());
        String[] selectionArgs = where.getArgs();
        if (resolver.update(DiaryContract.RegistryColumns.registryUri, values, selection.toString(), selectionArgs) == 0) {
            setting.setKey(key);
            values = setting.toColumnValues();
            resolver.insert(DiaryContract.RegistryColumns.registryUri, values);
        }
    }

    public static Setting loadRecord(ContentResolver resolver, String key) {
        WhereClause where = new ColumnFilter("key", key);
        StringBuilder selection = new StringBuilder(where.toSql());
        String[] selectionArgs = where.getArgs();
        Cursor cursor = resolver.query(DiaryContract.RegistryColumns.registryUri, null, selection.toString(), selectionArgs, null);
        Setting record = null;
        // Only the first matching row is read, and null is returned when no row has the key; the
        // cursor is closed in both cases.
        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            record = Setting.fromContentValues(values);
        }
        cursor.close();
        return record;
    }
}
