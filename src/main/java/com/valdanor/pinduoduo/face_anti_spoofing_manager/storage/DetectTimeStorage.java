package com.valdanor.pinduoduo.face_anti_spoofing_manager.storage;

import com.valdanor.pinduoduo.storage.MmkvManager;
import com.valdanor.pinduoduo.storage.module.BusinessModule;

/**
 * Stores the time of the last face detection.
 */
public class DetectTimeStorage {

    /**
     * Get the saved detect time.
     *
     * @return Saved detect time, or 0 if none was saved.
     */

    public static long getFaceDetectTime() {
        // Both methods must use the same module, name and key, or reads fall back to 0.
        return MmkvManager.openMainProcessModule(BusinessModule.FAS, "face_anti_spoofing")
                .getLong("face_detect_time", 0L);
    }

    /**
     * Saves the current time as the detect time.
     */
    public static void saveFaceDetectTime() {
        // Stores wall-clock milliseconds, so compare it with System.currentTimeMillis.
        MmkvManager.openMainProcessModule(BusinessModule.FAS, "face_anti_spoofing")
                .putLong("face_detect_time", System.currentTimeMillis()).apply();
    }

}
