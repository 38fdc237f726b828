/*
 * Keeps the current int and string option maps for a camera scene, seeded with defaults. It
 * refreshes them whenever the scene name or type changes to a usable value. A refresh builds a
 * query and lets the OptConfigStore and then the ExpConfigTable from CameraDynamicConfigManager
 * write into the maps, so remote rule values override store values for the same key. One
 * ReentrantLock guards both maps and the scene state.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ExpOptionManager {
    private String sceneName;
    private int type;
    private HashMap<String, Integer> intOpts;
    private HashMap<String, String> stringOpts;
    private ReentrantLock lock;

    public ExpOptionManager() {
        intOpts = new HashMap<>();
        stringOpts = new HashMap<>();
        lock = new ReentrantLock();

        lock.lock();
        initDefaults();
        lock.unlock();
    }

    private void initDefaults() {
        intOpts.put("opt_frame_adapter_version", 1);
        intOpts.put("opt_preload", 0);
        intOpts.put("opt_safe_open", 1);
        intOpts.put("opt_camera2_error_retry", 1);
        intOpts.put("opt_img_quality_detect", 0);
        intOpts.put("opt_open_psnr", 0);
        intOpts.put("opt_open_hevc", 0);
    }

    /**
     * Keys seeded by initDefaults or written by a refresh return their stored value, so defaultVal
     * applies only to keys never written.
     */
    public int getInt(String key, int defaultVal) {
        lock.lock();
        int val = intOpts.containsKey(key) ? intOpts.get(key) : defaultVal;
        lock.unlock();
        return val;
    }

    /**
     * An empty name is stored without a refresh, and a repeat of the current name is ignored. A
     * new non-empty name refreshes only if the type is already 1 or 2, because notifyChanged
     * checks both values.
     */
    public void setSceneName(String scene) {
        lock.lock();
        if (TextUtils.isEmpty(scene)) {
            sceneName = scene;
            lock.unlock();
            return;
        }
        if (scene.equals(sceneName)){
            lock.unlock();
            return;
        }
        sceneName = scene;
        notifyChanged();
        lock.unlock();
    }

    /**
     * Types other than 1 and 2 are stored without a refresh. For example, 1, then 5, then 1
     * refreshes twice, because the final 1 differs from the stored 5.
     */
    public void setType(int type) {
        lock.lock();
        if (!isValidType(type)) {
            this.type = type;
            lock.unlock();
            return;
        }
        if (this.type == type){
            lock.unlock();
            return;
        }
        this.type = type;
        notifyChanged();
        lock.unlock();
    }

    /**
     * Runs while the caller holds the lock. Results are merged into the existing maps and no key
     * is ever removed, so a value set for an earlier scene stays until a later rule overwrites it.
     */
    private void notifyChanged() {
        if (!TextUtils.isEmpty(sceneName) && isValidType(type)){
            ExpConfigTable.ExpQuery query = new ExpConfigTable.ExpQuery(sceneName, type);
            OptConfigStore optStore = CameraDynamicConfigManager.getInstance().getOptConfig();
            if (optStore != null) {
                optStore.applyConfig(query, intOpts, stringOpts);
            }
            ExpConfigTable expTable = CameraDynamicConfigManager.getInstance().getExpConfig();
            if (expTable != null) {
                expTable.applyRemoteConfig(query, intOpts, stringOpts);
            }
        }
    }

    private boolean isValidType(int type) {
        return type == 1 || type == 2;
    }
}
