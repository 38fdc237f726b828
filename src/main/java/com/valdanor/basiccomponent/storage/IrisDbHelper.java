package com.valdanor.basiccomponent.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The download component's database: one row a task (its TaskConfig as JSON) and one row a
 * started task that has not ended yet.
 */
class IrisDbHelper extends SQLiteOpenHelper {
    static final String TABLE_TASK = "iris_task";
    static final String TABLE_START = "iris_start";

    private static volatile IrisDbHelper instance;

    static IrisDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (IrisDbHelper.class) {
                if (instance == null) {
                    instance = new IrisDbHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private IrisDbHelper(Context context) {
        super(context, "iris.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_TASK + " (iris_id TEXT PRIMARY KEY, cache_filename TEXT, create_time INTEGER, "
                + "status INTEGER, retry_count INTEGER, config TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_START + " (name TEXT PRIMARY KEY, value TEXT, timestamp INTEGER, extra TEXT, "
                + "type TEXT, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
