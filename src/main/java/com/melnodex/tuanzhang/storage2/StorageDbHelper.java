/*
 * Opens one SQLite database per uin, named "<uin>.db", and creates a bucket's table and its key
 * indexes on demand. KeyValueStorage calls createTable before every read or write. Version 1 is
 * passed to the base helper, and an upgrade drops every user table and leaves new ones to
 * createTable.
 */
package com.melnodex.tuanzhang.storage2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdanor.logger.Logger2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "b";

    /**
     * One helper per uin, built from the application context so that no shorter-lived context is
     * held. It is only touched inside the synchronized getInstance.
     */
    private static Map<Long, StorageDbHelper> instances = new HashMap<>();

    private String dbName;

    private StorageDbHelper(Context context, long uin) {
        super(context, uin + ".db", null, 1);
        this.dbName = uin + ".db";
    }

    public static synchronized StorageDbHelper getInstance(Context context, long uin) {
        if (instances.get(uin) == null) {
            instances.put(uin, new StorageDbHelper(context.getApplicationContext(), uin));
        }
        return instances.get(uin);
    }

    // Tables are created on demand per bucket in createTable
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Table and index statements use IF NOT EXISTS, so repeated calls for the same bucket are
     * harmless. Returns false only if the table statement fails. An index failure is logged but
     * still returns true. The index names are fixed, so only the first bucket to create an index
     * under a name gets that index.
     */
    public boolean createTable(SQLiteDatabase database, String bucket) {
        String sql = "create table if not exists " + bucket +
                " (\n" +
                "            key0 text primary key not null,\n" +
                "            key1 text,\n" +
                "            key2 text,\n" +
                "            key3 text,\n" +
                "            key4 text,\n" +
                "            value text\n" +
                "        );";

        List<String> createIndexStatements = Arrays.asList(new String[]{
                "CREATE INDEX IF NOT EXISTS index_key1 ON " + bucket + " (key1);",
                "CREATE INDEX IF NOT EXISTS index_key2 ON " + bucket + " (key2);",
                "CREATE INDEX IF NOT EXISTS index_key3 ON " + bucket + " (key3);",
                "CREATE INDEX IF NOT EXISTS index_key4 ON " + bucket + " (key4);"
        });

        try {
            database.execSQL(sql);
        } catch (Throwable t) {
            Logger2.error(TAG, "createTable failed: %s", t.getMessage());
            return false;
        }

        try {
            for (String createIndexSql : createIndexStatements) {
                database.execSQL(createIndexSql);
            }
        } catch (Throwable t) {
            Logger2.error(TAG, "createTable CREATE INDEX failed: %s", t.getMessage());
        }

        return true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onCreate does nothing, so after this the database has no bucket tables until createTable
        // builds them again.
        dropAllTables(db);
        onCreate(db);
    }

    static void dropAllTables(SQLiteDatabase db) {
        // sqlite_sequence is left out because SQLite manages it and won't let it be dropped.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type ='table' AND name != 'sqlite_sequence'", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                db.execSQL("DROP TABLE " + cursor.getString(0));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }
}
