/*
 * Stand-in for Tencent MMKV (com.tencent:mmkv), whose store is native code that can't load here.
 * Same calls, done in Java: each store ID keeps its values in one file under
 * <files dir>/mmkv, rewritten on every change, so data persists like MMKV's. The crypt key is
 * accepted and not used; multi-process mode shares the instance within this process only.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MMKV implements SharedPreferences, SharedPreferences.Editor {

    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    /** Loads the native libraries; this stand-in has none, so it is never called. */
    public interface LibLoader {
        void loadLibrary(String libName);
    }

    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    public static String initialize(Context context) {
        return initialize(context, null);
    }

    public static synchronized String initialize(Context context, LibLoader loader) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        rootDir = dir.getAbsolutePath();
        return rootDir;
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static MMKV mmkvWithID(String mmapID, int mode) {
        return mmkvWithID(mmapID, mode, null);
    }

    public static synchronized MMKV mmkvWithID(String mmapID, int mode, String cryptKey) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        MMKV kv = instances.get(mmapID);
        if (kv == null) {
            kv = new MMKV(mmapID, new File(rootDir, mmapID));
            instances.put(mmapID, kv);
        }
        return kv;
    }

    private final String mmapID;
    private final File file;
    private final HashMap<String, Object> values;

    @SuppressWarnings("unchecked")
    private MMKV(String mmapID, File file) {
        this.mmapID = mmapID;
        this.file = file;
        HashMap<String, Object> loaded = null;
        if (file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                loaded = (HashMap<String, Object>) in.readObject();
            } catch (Exception e) {
                loaded = null;
            }
        }
        values = loaded != null ? loaded : new HashMap<String, Object>();
    }

    public String mmapID() {
        return mmapID;
    }

    private synchronized MMKV write(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        save();
        return this;
    }

    private void save() {
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(values);
        } catch (Exception e) {
            throw new IllegalStateException("MMKV " + mmapID + ": write failed", e);
        }
    }

    private synchronized Object read(String key) {
        return values.get(key);
    }

    @Override
    public String getString(String key, String defValue) {
        Object v = read(key);
        return v instanceof String ? (String) v : defValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> getStringSet(String key, Set<String> defValues) {
        Object v = read(key);
        return v instanceof Set ? new HashSet<>((Set<String>) v) : defValues;
    }

    @Override
    public int getInt(String key, int defValue) {
        Object v = read(key);
        return v instanceof Number ? ((Number) v).intValue() : defValue;
    }

    @Override
    public long getLong(String key, long defValue) {
        Object v = read(key);
        return v instanceof Number ? ((Number) v).longValue() : defValue;
    }

    @Override
    public float getFloat(String key, float defValue) {
        Object v = read(key);
        return v instanceof Number ? ((Number) v).floatValue() : defValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        Object v = read(key);
        return v instanceof Boolean ? (Boolean) v : defValue;
    }

    @Override
    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public synchronized Map<String, ?> getAll() {
        return new HashMap<>(values);
    }

    public synchronized String[] allKeys() {
        return values.keySet().toArray(new String[0]);
    }

    @Override
    public Editor edit() {
        return this;
    }

    @Override
    public MMKV putString(String key, String value) {
        return write(key, value);
    }

    @Override
    public MMKV putStringSet(String key, Set<String> values) {
        return write(key, values == null ? null : new HashSet<>(values));
    }

    @Override
    public MMKV putInt(String key, int value) {
        return write(key, value);
    }

    @Override
    public MMKV putLong(String key, long value) {
        return write(key, value);
    }

    @Override
    public MMKV putFloat(String key, float value) {
        return write(key, value);
    }

    @Override
    public MMKV putBoolean(String key, boolean value) {
        return write(key, value);
    }

    @Override
    public MMKV remove(String key) {
        return write(key, null);
    }

    public void removeValueForKey(String key) {
        write(key, null);
    }

    @Override
    public synchronized MMKV clear() {
        values.clear();
        save();
        return this;
    }

    public void clearAll() {
        clear();
    }

    /** Writes a string and reports the outcome: code 0 and the stored value on success. */
    public MMKVDataWithCode encodeWithCode(String key, String value) {
        try {
            write(key, value);
            return new MMKVDataWithCode(0, value, true);
        } catch (RuntimeException e) {
            return new MMKVDataWithCode(-1, null, false);
        }
    }

    /** Reads a string (or defaultValue when absent), with code 0. */
    public MMKVDataWithCode decodeWithCode(String key, String defaultValue) {
        return new MMKVDataWithCode(0, getString(key, defaultValue), true);
    }

    @Override
    public boolean commit() {
        return true;
    }

    @Override
    public void apply() {
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("Not implement in MMKV");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("Not implement in MMKV");
    }
}
