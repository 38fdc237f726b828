/*
 * Hands out one ComponentPatchImpl per component id, all sharing a single patch directory under
 * the app's Vita files directory, which the constructor creates if it is missing. A lookup reads a
 * concurrent map first and only on a miss locks and checks again, so concurrent first requests for
 * one id get the same instance.
 */
package com.valdanor.pinduoduo.arch.vita.patch;

import android.app.PddActivityThread;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.storage2.StorageDirs;
import com.valdanor.pinduoduo.storage2.StorageScope;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class ComponentPatchManager {
    private static final String TAG = "Vita.ComponentPatchManager";

    private static final String PATCH_FOLDER = "patch";

    /**
     * Static, so every manager and every instance it creates stage into the same directory.
     */
    private static final File patchDir = new File(StorageDirs.getFilesDir(PddActivityThread.getApplication(), StorageScope.VITA), PATCH_FOLDER);

    private final Map<String, ComponentPatchImpl> componentPatchMap = new ConcurrentHashMap<>();

    public ComponentPatchManager() {
        if (!patchDir.exists()) {
            Logger2.info(TAG, "make patch dir result: %b", patchDir.mkdirs());
        }
    }

    public ComponentPatchImpl getComponentPatch(final String compId) {
        ComponentPatchImpl componentPatch = componentPatchMap.get(compId);

        if (componentPatch != null) {
            return componentPatch;
        }
        //String#intern 可以直接拿到compId中的singleton.不需要手动管理
        synchronized (compId.intern()) {
            // Checked again inside the lock because another thread may have inserted the entry
            // after the first get.
            componentPatch = componentPatchMap.get(compId);
            if (componentPatch == null) {
                componentPatch = new ComponentPatchImpl(compId, patchDir);
                componentPatchMap.put(compId, componentPatch);
            }

            return componentPatch;
        }
    }
}
