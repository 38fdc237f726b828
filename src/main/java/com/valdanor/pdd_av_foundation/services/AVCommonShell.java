/*
 * A lazily built singleton that forwards each public call to an AVCommonService created from
 * ImplRegistry.avCommonImpl. Every public method first calls ensureImpl, which instantiates the
 * class on first use and keeps the instance in impl for later calls. When no instance can be made,
 * the method calls reportMissingImpl, which sends an error code and writes a log line, and then
 * returns a fixed fallback rather than failing. Because impl stays null after a failed load, the
 * next call tries to instantiate again and reports again.
 */
package com.valdanor.pdd_av_foundation.services;

import android.content.Context;
import android.os.Debug;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class AVCommonShell {
    /**
     * The field is volatile, so a thread that reads a non-null instance also sees a fully
     * constructed object, which the double-checked creation in getInstance relies on.
     */
    private static volatile AVCommonShell instance;

    /**
     * This is set once loadImpl succeeds and is never cleared here, so the same implementation
     * instance serves all later calls.
     */
    @Nullable
    private AVCommonService impl;

    private AVCommonShell() {
    }

    /**
     * The unsynchronized first check skips the lock once the instance exists. The second check
     * inside the lock keeps two threads that both saw null from each constructing an instance.
     */
    @NonNull
    @SuppressWarnings("immutable")
    public static AVCommonShell getInstance() {
        if (instance == null) {
            synchronized (AVCommonShell.class) {
                if (instance == null) {
                    instance = new AVCommonShell();
                }
            }
        }

        return instance;
    }

    /**
     * This returns null both when no class is registered and when the no-argument constructor
     * throws. Only the throwing case is logged, and the caller cannot tell the two apart.
     */
    @Nullable
    private AVCommonService loadImpl() {
        if (ImplRegistry.avCommonImpl != null) {
            try {
                return ImplRegistry.avCommonImpl.newInstance();
            } catch (Exception e) {
                LoggerFacade.getInstance().logWithThrowable("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    /**
     * While impl is null, every call retries loadImpl; after one successful load the instance is
     * cached and loading is not attempted again.
     */
    private void ensureImpl() {
        if (impl == null) {
            impl = loadImpl();
        }
    }

    /**
     * Every forwarding method shares this. The error code goes through ErrorReporter to
     * TrackerToolShell, and the log line is written at info level.
     */
    private void reportMissingImpl() {
        ErrorReporter.reportErrorCode("error_interface_no_impl");
        LoggerFacade.getInstance().info("AVCommonShell", "no impl");
    }

    public void flush() {
        ensureImpl();
        if (impl != null) {
            impl.flush();
        } else {
            reportMissingImpl();
        }
    }

    /**
     * Writes are not buffered when there is no implementation: the value is lost, and only the
     * missing-impl report is made.
     */
    public void putString(@NonNull String key, String value) {
        ensureImpl();
        if (impl != null) {
            impl.putString(key, value);
        } else {
            reportMissingImpl();
        }
    }

    /**
     * With no implementation this returns null, not defaultValue, so a caller that relies on the
     * default must handle null itself.
     */
    @Nullable
    public String getString(@NonNull String key, @Nullable String defaultValue) {
        ensureImpl();
        if (impl != null) {
            return impl.getString(key, defaultValue);
        } else {
            reportMissingImpl();
            return null;
        }
    }
    
    @Nullable
    public String getVersion() {
        ensureImpl();
        if (impl != null) {
            return impl.getVersion();
        } else {
            reportMissingImpl();
            return null;
        }
    }

    /**
     * Unlike getString, the missing-impl fallback here is the caller's defaultValue, so
     * getFlag("k", true) returns true.
     */
    public boolean getFlag(@NonNull String key, boolean defaultValue) {
        ensureImpl();
        if (impl != null) {
            return impl.getFlag(key, defaultValue);
        } else {
            reportMissingImpl();
            return defaultValue;
        }
    }

    /**
     * The six arguments go to the implementation in the same order. Its result, including a null,
     * is returned unchanged.
     */
    @Nullable
    public AVCommonService.ListBoolPairs openStream(@NonNull String key, boolean primary, boolean secondary, long frameId, int timeoutMs, boolean includeHeaders) {
        ensureImpl();
        if (impl != null) {
            return impl.openStream(key, primary, secondary, frameId, timeoutMs, includeHeaders);
        } else {
            reportMissingImpl();
            return null;
        }
    }

    /**
     * The fallback is 0L, which the caller cannot tell apart from a real statistic of zero.
     */
    public long getStatValue(int key) {
        ensureImpl();
        if (impl != null) {
            return impl.getStatValue(key);
        } else {
            reportMissingImpl();
            return 0L;
        }
    }

    public boolean isSupported() {
        ensureImpl();
        if (impl != null) {
            return impl.isSupported();
        } else {
            reportMissingImpl();
            return false;
        }
    }

    public boolean isReady() {
        ensureImpl();
        if (impl != null) {
            return impl.isReady();
        } else {
            reportMissingImpl();
            return false;
        }
    }
    
    @Nullable
    public List<String> listValues(@NonNull String key, @Nullable String value, boolean flag) {
        ensureImpl();
        if (impl != null) {
            return impl.listValues(key, value, flag);
        } else {
            reportMissingImpl();
            return null;
        }
    }
    
    /**
     * The fallback is the input itself, so with no implementation "a/b" comes back as "a/b".
     */
    public String normalizeUrl(@NonNull String url) {
        ensureImpl();
        if (impl != null) {
            return impl.normalizeUrl(url);
        } else {
            reportMissingImpl();
            return url;
        }
    }
    @NonNull
    public String getName() {
        ensureImpl();
        if (impl != null) {
            return impl.getName();
        } else {
            reportMissingImpl();
            return "";
        }
    }

    public int getCount() {
        ensureImpl();
        if (impl != null) {
            return impl.getCount();
        } else {
            reportMissingImpl();
            return 0;
        }
    }

    public void remove(@NonNull String key) {
        ensureImpl();
        if (impl != null) {
            impl.remove(key);
        } else {
            reportMissingImpl();
        }
    }

    public boolean checkEnabled(int flag) {
        ensureImpl();
        if (impl != null) {
            return impl.checkEnabled(flag);
        } else {
            reportMissingImpl();
            return false;
        }
    }
    
    @Nullable
    public String findValue(@NonNull String key) {
        ensureImpl();
        if (impl != null) {
            return impl.findValue(key);
        } else {
            reportMissingImpl();
            return null;
        }
    }

    public boolean isCompleted() {
        ensureImpl();
        if (impl != null) {
            return impl.isCompleted();
        } else {
            reportMissingImpl();
            return false;
        }
    }

    public void putTagged(@NonNull String key, String value, String subKey) {
        ensureImpl();
        if (impl != null) {
            impl.putTagged(key, value, subKey);
        } else {
            reportMissingImpl();
        }
    }
    
    /**
     * The fallback is the third argument, not defaultValue, so getStringWithDefault("k", "d", "f")
     * returns "f" when no implementation exists.
     */
    public String getStringWithDefault(@NonNull String key, String defaultValue, String fallback) {
        ensureImpl();
        if (impl != null) {
            return impl.getStringWithDefault(key, defaultValue, fallback);
        } else {
            reportMissingImpl();
            return fallback;
        }
    }

    public void putFlag(@NonNull String key, String value, boolean flag) {
        ensureImpl();
        if (impl != null) {
            impl.putFlag(key, value, flag);
        } else {
            reportMissingImpl();
        }
    }
    
    /**
     * The fallback is the value argument, so with no implementation the answer is whatever the
     * caller passed in.
     */
    public boolean isFlagSet(@NonNull String key, @Nullable String flags, boolean value) {
        ensureImpl();
        if (impl != null) {
            return impl.isFlagSet(key, flags, value);
        } else {
            reportMissingImpl();
            return value;
        }
    }

    public void reset() {
        ensureImpl();
        if (impl != null) {
            impl.reset();
        } else {
            reportMissingImpl();
        }
    }

    @Nullable
    public Context getContext() {
        ensureImpl();
        if (impl != null) {
            return impl.getContext();
        } else {
            reportMissingImpl();
            return null;
        }
    }
    
    /**
     * With no implementation this returns null, so callers must check the result before using it
     * as a path.
     */
    public String resolvePath(@NonNull Context context, String relativePath) {
        ensureImpl();
        if (impl != null) {
            return impl.resolvePath(context, relativePath);
        } else {
            reportMissingImpl();
            return null;
        }
    }
    
    /**
     * The fallback is true, the same as the interface default, so a missing implementation lets
     * permission checks pass. The varargs array is passed on as it is.
     */
    public boolean checkPermissions(@NonNull Context context, @NonNull String... permissions) {
        ensureImpl();
        if (impl != null) {
            return impl.checkPermissions(context, permissions);
        } else {
            reportMissingImpl();
            return true;
        }
    }

    @Nullable
    public Debug.MemoryInfo getMemoryInfo() {
        ensureImpl();
        if (impl != null) {
            return impl.getMemoryInfo();
        } else {
            reportMissingImpl();
            return null;
        }
    }

    public boolean isActive() {
        ensureImpl();
        if (impl != null) {
            return impl.isActive();
        } else {
            reportMissingImpl();
            return false;
        }
    }
}
