/*
 * Declares the contract that AVCommonShell forwards its calls to, covering string and flag
 * storage, status queries, stream opening, memory statistics and path and permission helpers.
 * Abstract methods must be implemented. The default methods let an implementation skip optional
 * features: they do nothing, return false or null, or return true in the case of checkPermissions.
 * StringPair and ListBoolPairs are plain holders with public fields and no behavior.
 */
package com.valdanor.pdd_av_foundation.services;

import android.content.Context;
import android.os.Debug;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface AVCommonService {
    void putString(@NonNull String key, String value);
    String getString(@NonNull String key, @Nullable String def);
    boolean getFlag(@NonNull String key, boolean def);
    void putFlag(@NonNull String key, String flags, boolean value);
    void putTagged(@NonNull String key, String value, String tag);
    String getStringWithDefault(@NonNull String key, String def, String fallback);
    boolean isFlagSet(@NonNull String key, String flags, boolean value);
    void flush();
    /**
     * Both reset and remove do nothing by default, so calling them through AVCommonShell has no
     * effect unless the implementation overrides them.
     */
    default void reset() {
    }
    default void remove(@NonNull String key) {
    }

    int getCount();
    boolean isCompleted();
    String getName();
    default boolean isActive() {
        return false;
    }

    default boolean checkEnabled(int type) {
        return false;
    }
    default String findValue(@NonNull String key) {
        return null;
    }
    default List<String> listValues(@NonNull String key, @Nullable String sep, boolean flag) {
        return null;
    }
    String getVersion();
    String normalizeUrl(@NonNull String url);
    boolean isReady();
    default boolean isSupported() {
        return false;
    }

    ListBoolPairs openStream(@NonNull String key, boolean flag1, boolean flag2, long timestamp, int value, boolean cumulative);
    long getStatValue(int type);
    Debug.MemoryInfo getMemoryInfo();

    /**
     * The default grants, so with an implementation that does not override this, every permission
     * check passes whatever names are given.
     */
    default boolean checkPermissions(@NonNull Context context, @NonNull String... perms) {
        return true;
    }
    String resolvePath(@NonNull Context context, String path);
    default Context getContext() {
        return null;
    }

    class StringPair {
        public String value;
        public String item;
    }

    /**
     * openStream returns this type: two separate pairs, each holding a string list and a Boolean.
     * Nothing here initializes either field, so both start as null.
     */
    class ListBoolPairs {
        public Pair<List<String>, Boolean> stringPair;
        public Pair<List<String>, Boolean> innerPair;
    }
}
