/*
 * Describes one playback source: its URL, backup URL, trace, session and play ids, extras and
 * preload flag. setUrl normalizes the URL through a protocol check and storage resolution and
 * clears derived state. getUri then parses the current URL lazily and caches the result.
 */
package com.valdanor.pdd_av_fundation.pddplayer.g;

import android.net.Uri;
import android.text.TextUtils;

import com.media.tronplayer.net.PlayerNetManager;

import java.io.Serializable;
import java.util.HashMap;

public class DataSource implements Serializable {
    protected String url;
    protected String backupUrl;
    protected int sourceType;
    protected Uri uri;
    protected HashMap<String, Object> extras;
    protected boolean preloaded;

    private String traceId;
    private String sessionId;
    private String playId;
    /**
     * Each source gets its own resolver, which reads its switch when this object is created.
     */
    private StorageResolver storage = new StorageResolver();

    private long startTime;

    public String getPlayId() {
        return playId;
    }
    public void setPlayId(String id) {
        playId = id;
    }
    public void setStartTime(long time) {
        startTime = time;
    }
    public long getStartTime() {
        return startTime;
    }
    public HashMap<String, Object> getExtras() {
        return extras;
    }

    /**
     * The map is created on first use, so getExtras returns null until a value is put.
     */
    public void putExtra(String key, Object value) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, value);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String path) {
        // The protocol check runs before resolution; an empty or null path is stored as given.
        path = PlayerNetManager.getInstance().checkChangeProtocol(path);
        resetSourceState();
        if (!TextUtils.isEmpty(path)) {
            url = storage.resolveStoragePath(path);
        } else {
            url = path;
        }
    }

    /**
     * Clearing uri makes the next getUri parse the new URL instead of returning the old cached
     * one.
     */
    private void resetSourceState() {
        sourceType = 0;
        uri = null;
    }

    public int getSourceType() {
        return sourceType;
    }

    public boolean isSourceTypeOne() {
        return sourceType == 1;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setTraceId(String id) {
        traceId = id;
    }

    public void setSessionId(String id) {
        sessionId = id;
    }

    public Uri getUri() {
        // Cached until the next setUrl; stays null while the URL is empty.
        if (uri == null && !TextUtils.isEmpty(getUrl())) {
            uri = Uri.parse(getUrl());
        }
        return uri;
    }

    /**
     * Reads the same field as getUrl.
     */
    public String getCurrentUrl() {
        return url;
    }

    public String getBackupUrl() {
        return backupUrl;
    }

    public void setBackupUrl(String url) {
        backupUrl = url;
    }

    public boolean isPreloaded() {
        return preloaded;
    }

    public void setPreloaded(boolean val) {
        preloaded = val;
    }
}
