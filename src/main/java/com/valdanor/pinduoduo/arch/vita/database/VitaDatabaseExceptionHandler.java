/*
 * Deletes the database named VitaDatabase.DATABASE_NAME after a failure, but only for
 * SQLiteDatabaseCorruptException and only when the config center's
 * "vita_database_delete_when_corrupt" value is exactly "true". Every call logs the exception class
 * first, and for any other exception type that log is the only effect.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class VitaDatabaseExceptionHandler {
    private static final String TAG = "Vita.VitaDatabaseExceptionHandler";

    public static void handleException(Exception e) {
        Logger2.info(TAG, "handleException begin, exception: %s", e.getClass().getName());
        if (e instanceof SQLiteDatabaseCorruptException) {
            // Room数据库损坏，且为SQLiteDatabaseCorruptException
            if (!TextUtils.equals("true", VitaContext.getConfigCenter().getExpValue("vita_database_delete_when_corrupt", "false"))) {
                return;
            }
            boolean hasDeleted = VitaContext.getApplication().deleteDatabase(VitaDatabase.DATABASE_NAME);
            Logger2.info(TAG, "handleException finish, exception: %s, has deleted: %s", e.getClass().getName(), hasDeleted);
            // The deletion result is tracked under code 40 as the text "true" or "false".
            VitaContext.getModuleProvider().errorTracker().track(40, String.valueOf(hasDeleted));
        }
    }
}
