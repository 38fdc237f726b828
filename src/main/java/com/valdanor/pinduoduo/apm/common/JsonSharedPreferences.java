/*
 * Implements Android's SharedPreferences over one JSONObject kept in memory and saved as text in a
 * file named after the preference name plus "_sp" in the PapmCore directory. getInstance caches
 * one object per name, and its constructor loads the file, first restoring a ".tmp" backup if one
 * is left over. Every getter and the single shared editor lock that same JSONObject, so a put is
 * visible to readers at once, before any commit or apply. commit writes on the calling thread and
 * apply posts the same write task to the APM worker executor; change listeners are accepted but
 * never called.
 */
package com.valdanor.pinduoduo.apm.common;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.task.ApmThreadPool;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.privacy.SensitiveApiGuard;

class JsonSharedPreferences implements SharedPreferences {
    /**
     * Live data and also the lock for every read; the editor holds this same object, so it must
     * not be replaced after load.
     */
    private JSONObject json;
    private JsonEditor editor;

    /**
     * One instance per preference name, guarded by synchronizing on the map itself; entries are
     * only added, never removed.
     */
    private static Map<String, JsonSharedPreferences> instances = new HashMap<>();

    private JsonSharedPreferences(String name) {
        load(name);
    }

    static JsonSharedPreferences getDefault() {
        return getInstance(AppUtils.getDefaultSpName());
    }

    /**
     * The first call for a name loads the file on the calling thread while holding the map lock,
     * which can include the 500 ms retry sleep in load; later calls return the cached object.
     */
    static JsonSharedPreferences getInstance(String name) {
        synchronized (instances) {
            JsonSharedPreferences jsonSharedPreferences = instances.get(name);
            if (jsonSharedPreferences == null) {
                jsonSharedPreferences = new JsonSharedPreferences(name);
                instances.put(name, jsonSharedPreferences);
            }
            return jsonSharedPreferences;
        }
    }

    private void load(String name) {
        File file = new File(PapmCore.getInstance().getPapmDir(), name + "_sp");
        File tmpfile = new File(file.getPath() + ".tmp");
        // A leftover backup means the last write did not finish; restore it.
        if (tmpfile.exists()) {
            SensitiveApiGuard.deleteFile(file);
            tmpfile.renameTo(file);
        }
        boolean exists = file.exists();
        boolean rast = file.canRead();
        String content = null;
        // An unreadable file is logged and not read here, but the retry below still tries it
        // because that step checks only existence.
        if (exists && rast) {
            content = FileUtils.readFile(file.getPath());
        } else PapmLogger.logInfo("Papm.Sp", "init file exists: " + exists + " file canRead: " + rast);

        // A file that exists but gave no content gets one more read after 500 ms; if that also
        // fails, content stays null and the store starts empty.
        if (exists && content == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            content = FileUtils.readFile(file.getPath());
            PapmLogger.logInfo("Papm.Sp", "init retry.");
        }

        // Null or empty content, and below, text that is not valid JSON, both start an empty
        // object, so the next write replaces the file's old contents.
        if (TextUtils.isEmpty(content)) {
            PapmLogger.logInfo("Papm.Sp", "init content is empty.");
            json = new JSONObject();
            editor = new JsonEditor(json, file);
        } else {
            try {
                json = new JSONObject(content);
            } catch (JSONException e) {
                PapmLogger.logInfoWithThrowable("Papm.Sp", "init error", e);
                json = new JSONObject();
            }
            editor = new JsonEditor(json, file);
        }
    }

    @Override
    public Map<String, ?> getAll() {
        // Copies the keys into a new HashMap under the lock, so callers can change the result
        // without touching stored data; the values are the JSONObject's own objects, such as a
        // JSONArray for a string set.
        synchronized (json) {
            Map<String, Object> map = new HashMap<>();
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    map.put(key, json.get(key));
                } catch (Throwable throwable) {
                    PapmLogger.logInfoWithThrowable("Papm.Sp", "getAll error.", throwable);
                }
            }

            return map;
        }
    }

    @Override
    public String getString(String key, String defaultValue) {
        synchronized (json) {
            // optString turns a stored number or boolean into its text, e.g. a stored int 3 reads
            // as "3"; the default comes back only when the key is absent.
            return json.optString(key, defaultValue);
        }
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValues) {
        synchronized (json) {
            JSONArray jsonArray = json.optJSONArray(key);
            // A missing key or a non-array value returns defaultValues itself; otherwise a fresh
            // HashSet is built, and entries that getString rejects are logged and skipped.
            if (jsonArray == null) return defaultValues;
            Set<String> result = new HashSet<>();
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                try {
                    result.add(jsonArray.getString(i));
                } catch (Throwable throwable) {
                    PapmLogger.logInfoWithThrowable("Papm.Sp", "getStringSet error.", throwable);
                }
            }
            return result;
        }
    }

    @Override
    public int getInt(String key, int defaultValue) {
        synchronized (json) {
            // optInt also accepts numeric text and other numbers, e.g. a stored "12" or 12.9 reads
            // as 12; anything else gives defaultValue.
            return json.optInt(key, defaultValue);
        }
    }

    @Override
    public long getLong(String key, long defaultValue) {
        synchronized (json) {
            return json.optLong(key, defaultValue);
        }
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        synchronized (json) {
            // The value is read as a double and narrowed, so a float saved by putFloat, which is
            // stored widened to double, comes back unchanged, e.g. 1.5f.
            return (float) json.optDouble(key, defaultValue);
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        synchronized (json) {
            return json.optBoolean(key, defaultValue);
        }
    }

    @Override
    public boolean contains(String key) {
        synchronized (json) {
            return json.has(key);
        }
    }

    @Override
    public Editor edit() {
        // Returns the same editor on every call; its puts change the live data immediately, so
        // skipping commit or apply drops no changes from memory, only from the file.
        return editor;
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {

    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {

    }

    /**
     * Writes straight into the preferences' JSONObject and owns the file write; file and its
     * ".tmp" backup are the same paths that load checks.
     */
    static class JsonEditor implements Editor {
        private JSONObject data;
        private File file;
        private File tmpFile;

        private JsonEditor(JSONObject json, File file) {
            this.data = json;
            this.file = file;
            this.tmpFile = new File(file.getPath() + ".tmp");
        }

        @Override
        public Editor putString(String key, String value) {
            // A null value leaves any existing entry untouched rather than removing it.
            if (value == null) return this;
            synchronized (data) {
                try {
                    data.put(key, value);
                } catch (JSONException e) {
                    PapmLogger.logInfoWithThrowable("Papm.Sp", "putString error.", e);
                }
            }

            return this;
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            if (values == null) return this;
            // The array is built outside the lock and then stored whole under it; the set's
            // iteration order decides the array order.
            JSONArray array = new JSONArray();
            for (String v : values) array.put(v);
            synchronized (data) {
                try {
                    data.put(key, array);
                } catch (JSONException e) {
                    PapmLogger.logInfoWithThrowable("Papm.Sp", "putStringSet error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor putInt(String key, int value) {
            // JSONObject.put throws for a null key; that is logged here and the data stays
            // unchanged.
            synchronized (data) {
                try {
                    data.put(key, value);
                } catch (JSONException e) {
                    PapmLogger.logInfoWithThrowable("Papm.Sp", "putInt error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor putLong(String key, long value) {
            synchronized (data) {
                try {
                    data.put(key, value);
                } catch (JSONException e) {
                    PapmLogger.logInfoWithThrowable("Papm.Sp", "putLong error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor putFloat(String key, float value) {
            synchronized (data) {
                try {
                    // The float widens to double, and put rejects NaN and infinite numbers with a
                    // JSONException, which is only logged.
                    data.put(key, value);
                } catch (JSONException e) {
                    PapmLogger.logInfoWithThrowable("Papm.Sp", "putFloat error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            synchronized (data) {
                try {
                    data.put(key, value);
                } catch (JSONException e) {
                    PapmLogger.logInfoWithThrowable("Papm.Sp", "putBoolean error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor remove(String key) {
            synchronized (data) {
                data.remove(key);
                return this;
            }
        }

        @Override
        public Editor clear() {
            synchronized (data) {
                // Removes each key through the keys() iterator under the lock, emptying the same
                // object the reader sees.
                Iterator<String> iterator = data.keys();
                while (iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                }
            }
            return this;
        }

        @Override
        public boolean commit() {
            // Drops any write queued by apply, then writes on the calling thread; true is returned
            // whatever the write's outcome.
            ApmThreadPool.getInstance().getWorkExecutor().removeTask(writeTask);
            writeTask.run();
            return true;
        }

        @Override
        public void apply() {
            // Any queued copy of the task is removed before posting; because the task serializes
            // the data only when it runs, one write after a burst of apply calls still saves every
            // change.
            ApmThreadPool.getInstance().getWorkExecutor().removeTask(writeTask);
            ApmThreadPool.getInstance().getWorkExecutor().postTask("PapmSharedPreferences#write2File", writeTask);
        }

        // Keeps the previous file as a backup until the new content is written.
        private Runnable writeTask = new Runnable() {
            @Override
            public void run() {
                // Locks the Runnable itself, so a commit on one thread and an apply run on the
                // worker cannot write the file at the same time.
                synchronized (this) {
                    String json;
                    synchronized (data) {
                        // Serializing under the data lock gives a consistent snapshot; the file
                        // work after it does not block readers or puts.
                        json = data.toString();
                    }
                    // An existing ".tmp" is kept, since it may be the last good copy from a failed
                    // write; otherwise the current file becomes the backup.
                    if (!tmpFile.exists() && file.exists()) file.renameTo(tmpFile);
                    // On success the backup is dropped; on failure the new file is deleted so the
                    // next load restores the backup.
                    if (FileUtils.writeFile(json, file)) SensitiveApiGuard.deleteFile(tmpFile);
                    else SensitiveApiGuard.deleteFile(file);
                }

            }
        };
    }
}
