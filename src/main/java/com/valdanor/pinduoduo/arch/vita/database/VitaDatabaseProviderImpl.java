/*
 * Lazily builds one VitaDatabase, passing both migrations to the setup chain, and forwards each
 * provider call to that instance. Its corruption handling mirrors VitaDatabaseExceptionHandler but
 * also drops the cached instance. This happens under the same VitaDatabase.class monitor that
 * guards building, so once the file is deleted the next call builds a new instance.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.text.TextUtils;

import androidx.j.e;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDao;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionDao;

public class VitaDatabaseProviderImpl implements VitaDatabaseProvider {
    private static final String TAG = "Vita.VitaDatabaseProviderImpl";

    private volatile VitaDatabase vitaDatabase;

    /**
     * Double-checked lazy init that reads the volatile field once into a local for the fast path;
     * inside the lock the local is refreshed from the field whether or not this thread built it.
     */
    private VitaDatabase getDataBase() {
        VitaDatabase database = vitaDatabase;
        if (database == null) {
            synchronized (VitaDatabase.class) {
                if (vitaDatabase == null) {
                    // The chain receives the provider's application, DATABASE_NAME, then
                    // MIGRATION_2_3 and MIGRATION_3_4 in that order, and its result is cast to
                    // VitaDatabase.
                    vitaDatabase = (VitaDatabase) e.a(VitaContext.getVitaProvider().getApplication(), VitaDatabase.class, VitaDatabase.DATABASE_NAME)
                            .a()
                            .b()
                            .a(VitaDatabase.MIGRATION_2_3)
                            .a(VitaDatabase.MIGRATION_3_4)
                            .c();
                }
                database = vitaDatabase;
            }
        }

        return database;
    }

    @Override
    public void ensureOpen() {
        getDataBase().ensureOpen();
    }

    @Override
    public VitaAccessDao safelyAccessDao() {
        return getDataBase().safelyAccessDao();
    }

    @Override
    public VitaVersionDao safelyVersionDao() {
        return getDataBase().safelyVersionDao();
    }

    @Override
    public UriDao safelyUriDao() {
        return getDataBase().safelyUriDao();
    }

    @Override
    public void handleException(Exception e) {
        Logger2.info(TAG, "handleException begin, exception: %s", e.getClass().getName());
        // Exceptions other than SQLiteDatabaseCorruptException are only logged, and with the flag
        // not exactly "true" a corrupt database is left in place.
        if (e instanceof SQLiteDatabaseCorruptException) {
            // Room数据库损坏，且为SQLiteDatabaseCorruptException
            if (!TextUtils.equals("true", VitaContext.getConfigCenter().getExpValue("vita_database_delete_when_corrupt", "false"))) {
                return;
            }
            // Holding VitaDatabase.class means getDataBase cannot hand out or rebuild the instance
            // while the field is cleared and the file deleted.
            synchronized (VitaDatabase.class) {
                // Clearing the field before deleting makes the next getDataBase call construct a
                // fresh VitaDatabase instead of reusing the dropped one.
                vitaDatabase = null;
                boolean hasDeleted = VitaContext.getApplication().deleteDatabase(VitaDatabase.DATABASE_NAME);
                Logger2.info(TAG, "handleException finish, exception: %s, has deleted: %s", e.getClass().getName(), hasDeleted);
                VitaContext.getModuleProvider().errorTracker().track(40, String.valueOf(hasDeleted));
            }
        }
    }
}
