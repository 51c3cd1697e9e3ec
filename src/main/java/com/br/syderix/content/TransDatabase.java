/*
 * Opens or creates the br.db SQLite file and builds the single record table when the file is first
 * created. onUpgrade does nothing, so the schema stays as it was created.
 */
package com.br.syderix.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.br.syderix.L;

public class TransDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "br.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TAG = L.toLogTag(TransDatabase.class);
    private Context mContext;

    public TransDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createRecordTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static void deleteDatabase(Context context) {

        // deleteDatabase returns false when no such file existed; the outcome is only logged.
        boolean del = context.deleteDatabase(DATABASE_NAME);
        Log.v(TAG, "delete database " + DATABASE_NAME + " " + del);
    }

    /**
     * Every column is not null with a default, so inserts that omit the hint or any other column
     * still succeed, and "if not exists" makes a repeat call harmless. The column order here need
     * not match PROJECTION, since queries name their columns.
     */
    private void createRecordTable(SQLiteDatabase db) {

        final StringBuilder sql = new StringBuilder();
        sql.append("create table if not exists ").append(TransContract.Record.TABLE_NAME);
        sql.append(" (");
        sql.append(TransContract.Record._ID).append(" integer primary key autoincrement,");
        sql.append(TransContract.RecordColumns.TYPE).append(" integer not null default 0,");
        sql.append(TransContract.RecordColumns.CONTENT).append(" text not null default '',");
        sql.append(TransContract.RecordColumns.HINT).append(" text not null default '',");
        sql.append(TransContract.RecordColumns.THUMB).append(" text not null default '',");
        sql.append(TransContract.TimeColumns.UPDATE_TIME).append(" integer not null default 0,");
        sql.append(TransContract.TimeColumns.CREATE_TIME).append(" integer not null default 0");
        sql.append(")");
        db.execSQL(sql.toString());
    }
}
