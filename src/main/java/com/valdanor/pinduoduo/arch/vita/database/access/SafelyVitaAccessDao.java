/*
 * Wraps another VitaAccessDao so that each call runs while holding a VLock and catches any
 * Exception the delegate throws. Queries take the read lock and inserts take the write lock, each
 * through a try-lock with 10000L as the timeout. If the lock is not acquired, the call returns an
 * empty list, null or nothing without calling the delegate. On an exception it passes the error to
 * VitaDatabaseExceptionHandler, logs a warning, and tracks the error with the number 37, the
 * function name and some context, then returns the same fallback.
 */
package com.valdanor.pinduoduo.arch.vita.database.access;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseExceptionHandler;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SafelyVitaAccessDao implements VitaAccessDao {

    private static final String TAG = "Vita.SafelyVitaAccessDao";
    /**
     * Does the actual database work; each call to it happens while vLock is held.
     */
    private final VitaAccessDao delegate;
    private final VLock vLock;

    public SafelyVitaAccessDao(
            VitaAccessDao delegate,
            VLock vLock
    ) {
        this.delegate = delegate;
        this.vLock = vLock;
    }

    private static final String LOG_FORMAT = "on catch exception in %s";

    @Override
    public List<VitaAccessInfo> loadAll() {
        // Created up front so the same empty list is returned both when the lock times out and
        // when the query throws.
        List<VitaAccessInfo> result = new ArrayList<>();
        String functionName = "loadAllVitaAccessInfo";
        // On false the method returns before the try block, so unlockRead in finally runs only for
        // a lock that was acquired; the same pattern is used in every method.
        boolean acquired = vLock.tryLockRead(functionName, 10000L);
        if (!acquired) {
            return result;
        }
        try {
            return delegate.loadAll();
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.handleException(e);
            Logger2.warn(TAG, String.format(LOG_FORMAT, functionName), e);
            // Only the exception message is recorded here; getMessage may be null and is stored as
            // it is.
            Map<String, String> error_info = new HashMap<>();
            error_info.put("exception", e.getMessage());
            VitaContext.getErrorTracker().track(37, functionName, error_info);
            return result;
        } finally {
            vLock.unlockRead(functionName);
        }
    }

    @Override
    public void insert(VitaAccessInfo info) {
        String functionName = "insertVitaAccessInfo";
        // If the write lock times out, the insert is dropped with no log and no tracking.
        boolean acquired = vLock.tryLockWrite(functionName, 10000L);
        if (!acquired) {
            return;
        }
        try {
            delegate.insert(info);
            Logger2.info(TAG, "insert success");
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.handleException(e);
            Logger2.warn(TAG, String.format(LOG_FORMAT, functionName), e);
            Map<String, String> error_info = new HashMap<>();
            error_info.put("exception", e.getMessage());
            // compId identifies the failed row in the tracked data.
            error_info.put("compId", info.compId);
            VitaContext.getErrorTracker().track(37, functionName, error_info);
        } finally {
            vLock.unlockWrite(functionName);
        }
    }

    @Override
    public void insertAll(List<VitaAccessInfo> infos) {
        String functionName = "insertAllVitaAccessInfo";
        boolean acquired = vLock.tryLockWrite(functionName, 10000L);
        if (!acquired) {
            return;
        }
        try {
            delegate.insertAll(infos);
            Logger2.info(TAG, "insertAll success");
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.handleException(e);
            Logger2.warn(TAG, String.format(LOG_FORMAT, functionName), e);
            Map<String, String> error_info = new HashMap<>();
            error_info.put("exception", e.getMessage());
            // The batch size is recorded rather than each compId.
            error_info.put("size", String.valueOf(infos.size()));
            VitaContext.getErrorTracker().track(37, functionName, error_info);
        } finally {
            vLock.unlockWrite(functionName);
        }
    }

    // Query operations

    @Override
    public List<VitaAccessInfo> getByCompId(String compId) {
        String functionName = "getVitaAccessInfoByCompId";
        boolean acquired = vLock.tryLockRead(functionName, 10000L);
        // Callers get an empty list for a timeout, an error or no match alike.
        if (!acquired) {
            return new ArrayList<>();
        }
        try {
            return delegate.getByCompId(compId);
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.handleException(e);
            Logger2.warn(TAG, String.format(LOG_FORMAT, functionName), e);
            Map<String, String> error_info = new HashMap<>();
            error_info.put("exception", e.getMessage());
            error_info.put("compId", compId);
            VitaContext.getErrorTracker().track(37, functionName, error_info);
            return new ArrayList<>();
        } finally {
            vLock.unlockRead(functionName);
        }
    }

    @Override
    public VitaAccessInfo getByCompIdVersion(String compId, String version) {
        String functionName = "getVitaAccessInfoByCompIdVersion";
        boolean acquired = vLock.tryLockRead(functionName, 10000L);
        if (!acquired) {
            // null means no matching row, a lock timeout or an exception; callers must check for
            // it.
            return null;
        }
        try {
            return delegate.getByCompIdVersion(compId, version);
        } catch (Exception e) {
            VitaDatabaseExceptionHandler.handleException(e);
            Logger2.warn(TAG, String.format(LOG_FORMAT, functionName), e);
            Map<String, String> error_info = new HashMap<>();
            error_info.put("exception", e.getMessage());
            // Only compId is tracked; version is not included.
            error_info.put("compId", compId);
            VitaContext.getErrorTracker().track(37, functionName, error_info);
            return null;
        } finally {
            vLock.unlockRead(functionName);
        }
    }
}
