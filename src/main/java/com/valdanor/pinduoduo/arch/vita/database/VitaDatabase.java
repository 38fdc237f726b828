/*
 * Abstract database whose subclass supplies three raw DAOs, each wrapped lazily in a Safely* DAO
 * that shares this instance's file-based VLock. It also defines the two schema migrations that
 * VitaDatabaseProviderImpl passes into its setup chain. ensureOpen calls into getOpenHelper() only
 * while holding the write side of that same lock, and it reports any failure. Because the lock
 * file sits under VitaContext.getLockFileDir, constructing an instance needs VitaContext's
 * provider and application already in place.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import androidx.j.a.a_2;
import androidx.j.f;
import androidx.k.a.b_2;

import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.access.SafelyVitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.SafelyUriDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDao;
import com.valdanor.pinduoduo.arch.vita.database.version.SafelyVitaVersionDao;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionDao;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class VitaDatabase extends f implements VitaDatabaseApi {

    protected abstract VitaAccessDao accessDao();

    protected abstract VitaVersionDao versionDao();

    protected abstract UriDao uriDao();

    /**
     * From version 2 to 3 the SQL adds to UriInfo a NOT NULL length column defaulting to -1, so
     * existing rows stay valid, plus a nullable md5 text column.
     */
    public static final a_2 MIGRATION_2_3 = new a_2(2, 3) {
        @Override
        public void migrate(b_2 database) {
            database.c("ALTER TABLE UriInfo ADD COLUMN length INTEGER NOT NULL DEFAULT -1");
            database.c("ALTER TABLE UriInfo ADD COLUMN md5 TEXT");
        }
    };


    /**
     * From version 3 to 4 the SQL creates VitaAccessInfo, keyed by comp_id and version together,
     * and VitaVersionInfo with an auto-increment id. IF NOT EXISTS keeps both statements harmless
     * if the tables already exist.
     */
    public static final a_2 MIGRATION_3_4 = new a_2(3, 4) {
        @Override
        public void migrate(b_2 database) {
            database.c("CREATE TABLE IF NOT EXISTS `VitaAccessInfo` (`comp_id` TEXT NOT NULL, `version` TEXT NOT NULL, `access_count` INTEGER NOT NULL, `access_history` TEXT NOT NULL, PRIMARY KEY(`comp_id`, `version`))");
            database.c("CREATE TABLE IF NOT EXISTS `VitaVersionInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `comp_id` TEXT NOT NULL, `version` TEXT NOT NULL, `time` INTEGER NOT NULL, `operator` TEXT NOT NULL)");
        }
    };

    /**
     * Wrapped DAOs, each built once under double-checked locking and then cached for this
     * instance.
     */
    private volatile VitaVersionDao safelyVitaVersionDao;

    private volatile VitaAccessDao safelyVitaAccessDao;

    private volatile UriDao safelyUriDao;

    @Override
    public UriDao safelyUriDao() {
        if (safelyUriDao == null) {
            // The monitor is a class object shared by every VitaDatabase instance, so wrapper
            // creation is serialised across instances as well.
            synchronized (SafelyUriDao.class) {
                if (safelyUriDao == null) {
                    safelyUriDao = new SafelyUriDao(uriDao(), lock);
                }
            }
        }

        return safelyUriDao;
    }

    @Override
    public VitaAccessDao safelyAccessDao() {
        if (safelyVitaAccessDao == null) {
            synchronized (VitaAccessDao.class) {
                if (safelyVitaAccessDao == null) {
                    // Runs the locked open path before the wrapper is built, so the first access
                    // and version DAO use finds the database already opened or the failure already
                    // reported.
                    ensureOpen();
                    safelyVitaAccessDao = new SafelyVitaAccessDao(accessDao(), lock);
                }
            }
        }

        return safelyVitaAccessDao;
    }

    @Override
    public VitaVersionDao safelyVersionDao() {
        if (safelyVitaVersionDao == null) {
            synchronized (VitaVersionDao.class) {
                if (safelyVitaVersionDao == null) {
                    ensureOpen();
                    safelyVitaVersionDao = new SafelyVitaVersionDao(versionDao(), lock);
                }
            }
        }

        return safelyVitaVersionDao;
    }

    /**
     * One VLock per instance over "vita_database.vlock" in the lock directory. It is given to
     * every wrapper, so DAO access and opening contend on the same lock.
     */
    private final VLock lock = VLock.get(new File(VitaContext.getLockFileDir(), "vita_database.vlock"));

    public VLock getLock() {
        return lock;
    }

    public static final String DATABASE_NAME = "vita-database";

    /**
     * 10 * 1000 = 10000, the timeout value passed to tryLockWrite in ensureOpen.
     */
    public static final long VITA_DATA_BASE_LOCK_TIMEOUT = 10 * 1000;


    /**
     * Synchronized on the instance so two threads cannot run the open step on the same object at
     * once; nothing happens when isOpen() already reports true.
     */
    public synchronized void ensureOpen() {
        if (!isOpen()) {
            // If the write lock is not obtained within the timeout, opening is skipped and only
            // "vitaDatabaseOpenTryLockFailed" is reported; the caller gets no exception.
            boolean lockResult = lock.tryLockWrite("VitaDatabase#ensureOpen", VITA_DATA_BASE_LOCK_TIMEOUT);
            if (lockResult) {
                try {
                    getOpenHelper().a();
                } catch (Exception e) {
                    // 打开数据库异常
                    VitaDatabaseExceptionHandler.handleException(e);
                    // After the corruption handler runs, the failure is reported twice: once as an
                    // unexpected event with the exception's class name and message, and once as
                    // the throwable itself. The exception is not rethrown.
                    Map<String, String> errorInfoMap = new HashMap<>();
                    errorInfoMap.put("exception", e.getClass().getName());
                    errorInfoMap.put("message", e.getMessage());
                    VitaContext.getErrorReporter().onUnexpected("vitaDatabaseOpenException", errorInfoMap);
                    VitaContext.getErrorReporter().onCaughtThrowable(e);
                } finally {
                    // Runs in finally and only on the branch that acquired the lock, so the lock
                    // is released even when opening throws.
                    lock.unlockWrite("VitaDatabase#ensureOpen");
                }
            } else {
                VitaContext.getErrorReporter().onUnexpected("vitaDatabaseOpenTryLockFailed");
            }
        }
    }
}
