/*
 * Gives each key its own lock that one thread can take several times, while keeping no lock object
 * around once nobody uses the key. lock() puts a fresh one-permit semaphore into the shared map
 * and then waits on the semaphore it replaced, so waiting threads queue one behind another. A
 * thread-local table counts nested holds, so only the outermost unlock() releases. unlock() must
 * run on the thread that called lock(), because the count lives in that thread's table.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

public class KeyLock<K> {
    private final ConcurrentMap<K, Semaphore> map = new ConcurrentHashMap<>();
    private final ThreadLocal<Map<K, LockInfo>> local = new ThreadLocal<Map<K, LockInfo>>() {
        @Override
        protected Map<K, LockInfo> initialValue() {
            return new HashMap<>();
        }
    };

    public void lock(K key) {
        if (key == null) {
            return;
        }
        LockInfo lockInfo = local.get().get(key);
        if (lockInfo == null) {
            Semaphore value = new Semaphore(1);
            value.acquireUninterruptibly();

            // Example: A holds S1; B puts S2 and blocks on S1; C puts S3 and blocks on S2. When A
            // unlocks, B runs, and C runs once B unlocks.
            Semaphore previous = map.put(key, value);
            if (previous != null) {
                previous.acquireUninterruptibly();
            }

            local.get().put(key, new LockInfo(value));
        } else {
            lockInfo.lockCount++;
        }
    }

    public void unlock(K key) {
        if (key == null) {
            return;
        }
        LockInfo lockInfo = local.get().get(key);
        if (lockInfo != null) {
            if (--lockInfo.lockCount == 0) {
                lockInfo.semaphore.release();
                // Removes the entry only while it still maps to this thread's semaphore; if a
                // later locker has replaced it, the entry stays so the next thread in the queue is
                // not lost.
                map.remove(key, lockInfo.semaphore);
                local.get().remove(key);
            }
        }
    }

    public void lock(K[] keys) {
        if (keys == null) {
            return;
        }
        for (K key : keys) {
            lock(key);
        }
    }

    public void unlock(K[] keys) {
        if (keys == null) {
            return;
        }
        for (K key : keys) {
            unlock(key);
        }
    }

    private static class LockInfo {
        private final Semaphore semaphore;
        private int lockCount;

        private LockInfo(Semaphore semaphore) {
            this.semaphore = semaphore;
            this.lockCount = 1;
        }
    }
}
