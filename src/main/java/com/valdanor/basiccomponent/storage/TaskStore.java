package com.valdanor.basiccomponent.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valdanor.basiccomponent.download.DownloadManager;
import com.valdanor.basiccomponent.download.IrisUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored download tasks, so a caller's task is found again by id (getInfo, resume) and left-over
 * files and records are cleaned up. Every query returns an empty answer when no database can be
 * opened.
 */
public class TaskStore {
    private static volatile TaskStore instance;
    private SqliteStorage storage;

    public static TaskStore getInstance() {
        if (instance == null) {
            synchronized (TaskStore.class) {
                if (instance == null) {
                    instance = new TaskStore();
                }
            }
        }
        return instance;
    }

    private synchronized SqliteStorage getStorage() {
        if (storage == null) {
            Context context = DownloadManager.getContext();
            if (context != null) {
                storage = new SqliteStorage(context);
            }
        }
        return storage;
    }

    public void saveTask(TaskConfig config) {
        SqliteStorage s = getStorage();
        if (s == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("iris_id", config.getId());
        values.put("cache_filename", config.getCacheFilename());
        values.put("create_time", config.getCreateTime());
        values.put("status", config.getStatus());
        values.put("retry_count", config.getRetryCount());
        values.put("config", IrisUtils.getGson().toJson(config));
        if (s.update(IrisDbHelper.TABLE_TASK, "iris_id=?", new String[]{config.getId()}, values) <= 0) {
            s.insert(IrisDbHelper.TABLE_TASK, values);
        }
    }

    /**
     * Marks a task as started by this process; the mark goes with removeTask when it ends.
     */
    public void saveStartInfo(TaskConfig config, long timestamp, String pid) {
        SqliteStorage s = getStorage();
        if (s == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("name", config.getId());
        values.put("value", config.getUrl());
        values.put("timestamp", timestamp);
        values.put("extra", pid);
        values.put("type", config.getBusiness());
        values.put("status", 0);
        s.insert(IrisDbHelper.TABLE_START, values);
    }

    public void removeTask(String id) {
        SqliteStorage s = getStorage();
        if (s != null) {
            s.delete(IrisDbHelper.TABLE_START, "name=?", new String[]{id});
        }
    }

    /**
     * Tasks that were started and never ended, e.g. because the app was killed meanwhile.
     */
    public List<StorageItem> getUnnaturalEndTasks() {
        List<StorageItem> items = new ArrayList<>();
        SqliteStorage s = getStorage();
        Cursor cursor = s == null ? null : s.query(IrisDbHelper.TABLE_START, null, null, null);
        if (cursor == null) {
            return items;
        }
        try {
            while (cursor.moveToNext()) {
                StorageItem item = new StorageItem();
                item.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                item.setValue(cursor.getString(cursor.getColumnIndexOrThrow("value")));
                item.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
                item.setExtra(cursor.getString(cursor.getColumnIndexOrThrow("extra")));
                item.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
                item.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    public void updateRetryCount(String id, int retryCount) {
        SqliteStorage s = getStorage();
        if (s == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("retry_count", retryCount);
        s.update(IrisDbHelper.TABLE_TASK, "iris_id=?", new String[]{id}, values);
        ContentValues startValues = new ContentValues();
        startValues.put("status", retryCount);
        s.update(IrisDbHelper.TABLE_START, "name=?", new String[]{id}, startValues);
    }

    public TaskConfig getTaskInfo(String id) {
        List<TaskConfig> tasks = queryTasks("iris_id=?", new String[]{id});
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /**
     * Tasks created before the given time (ms).
     */
    public List<TaskConfig> getExpiredTasks(long before) {
        return queryTasks("create_time<?", new String[]{String.valueOf(before)});
    }

    private List<TaskConfig> queryTasks(String where, String[] args) {
        List<TaskConfig> tasks = new ArrayList<>();
        SqliteStorage s = getStorage();
        Cursor cursor = s == null ? null : s.query(IrisDbHelper.TABLE_TASK, new String[]{"config"}, where, args);
        if (cursor == null) {
            return tasks;
        }
        try {
            while (cursor.moveToNext()) {
                TaskConfig config = IrisUtils.getGson().fromJson(cursor.getString(0), TaskConfig.class);
                if (config != null) {
                    tasks.add(config);
                }
            }
        } finally {
            cursor.close();
        }
        return tasks;
    }

    public boolean delete(String id) {
        SqliteStorage s = getStorage();
        return s != null && s.delete(IrisDbHelper.TABLE_TASK, "iris_id=?", new String[]{id}) > 0;
    }

    /**
     * How many stored tasks hold value in column (cache_filename).
     */
    public int count(String column, String value) {
        SqliteStorage s = getStorage();
        Cursor cursor = s == null ? null : s.query(IrisDbHelper.TABLE_TASK, new String[]{"iris_id"}, column + "=?", new String[]{value});
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
