// Stand-in of SQLCipher's net.sqlcipher.database.SQLiteQueryBuilder (only the members this app calls), handing on to android.database.sqlite.
package net.sqlcipher.database;

import android.database.Cursor;

import java.util.Map;

public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        builder.setTables(inTables);
    }

    public void setProjectionMap(Map<String, String> columnMap) {
        builder.setProjectionMap(columnMap);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder) {
        return builder.query(db.db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
    }
}
