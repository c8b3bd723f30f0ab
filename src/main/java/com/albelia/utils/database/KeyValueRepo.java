package com.albelia.utils.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

/**
 * A name -> value table of the DatabaseHelper. Rows are replaced by name; names not in the new
 * data keep their rows.
 */
class KeyValueRepo {

    private final DatabaseHelper mHelper;
    private final String mTable;

    KeyValueRepo(DatabaseHelper helper, String table) {
        mHelper = helper;
        mTable = table;
    }

    void insertOrReplace(Map<String, String> values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                ContentValues row = new ContentValues();
                row.put(DatabaseHelper.COLUMN_NAME, entry.getKey());
                row.put(DatabaseHelper.COLUMN_VALUE, entry.getValue());
                db.insertWithOnConflict(mTable, null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The value stored under the name, or null when there is none.
     */
    String getValue(String name) {
        Cursor cursor = mHelper.getReadableDatabase().query(mTable,
                new String[]{DatabaseHelper.COLUMN_VALUE},
                DatabaseHelper.COLUMN_NAME + " = ?", new String[]{name}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
