/*
 * Coordinates work across processes through an exclusive lock on a named file in the app's
 * basic-support files directory. A caller first calls createProcessLock, which waits for the lock,
 * or createProcessLockNotWait, which tries once. It then checks isLocked and finally calls
 * releaseLock, which frees the lock and closes the channel.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.app.PddActivityThread;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.storage2.StorageDirs;
import com.valdanor.pinduoduo.storage2.StorageScope;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileLockHelper {

    private FileChannel channel;
    private final String fileName;
    private FileLock lock;

    public FileLockHelper(String fileName) {
        this.channel = null;
        this.lock = null;
        this.fileName = fileName;
    }

    public void createProcessLock() {
        File file = StorageDirs.getFilesDir(PddActivityThread.getApplication(), StorageScope.BASIC_SUPPORT);

        try {
            // Append mode creates the file if it is absent without truncating it, and the channel
            // stays open while the lock is held.
            channel = new FileOutputStream(new File(file, fileName), true).getChannel();
            // lock() blocks until no other process holds the file; on any exception the lock stays
            // null and the channel is closed.
            lock = channel.lock();
        } catch (Exception e) {
            Logger2.warn("RemoteConfig.FileLockHelper","createProcessLock exception: ", e);
            closeQuietly(channel);
        }
    }


    public void createProcessLockNotWait() {
        File file = StorageDirs.getFilesDir(PddActivityThread.getApplication(), StorageScope.BASIC_SUPPORT);

        try {
            channel = new FileOutputStream(new File(file, fileName), true).getChannel();
            // tryLock returns at once with null when another process holds the lock, so isLocked
            // then reports false.
            lock = channel.tryLock();
            if (lock == null || !lock.isValid()) {
                Logger2.error("RemoteConfig.FileLockHelper","createProcessLockNotWait file has locked: " + fileName);
            }
        } catch (Exception e) {
            Logger2.warn("RemoteConfig.FileLockHelper","createProcessLockNotWait exception: " ,e);
            closeQuietly(channel);
        }
    }

    public boolean releaseLock() {
        try {
            if (lock != null) {
                lock.release();
            }
        } catch (Exception e) {
            Logger2.warn("RemoteConfig.FileLockHelper","release lock failed", e);
            return false;
        } finally {
            // The channel is closed whether or not release succeeds; false is returned only when
            // release throws.
            closeQuietly(channel);
        }
        return true;
    }

    public boolean isLocked() {
        return lock != null && lock.isValid();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }
}
