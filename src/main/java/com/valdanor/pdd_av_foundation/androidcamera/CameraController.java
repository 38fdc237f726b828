/*
 * Contract for a recording controller. The caller starts it with a mode, encode settings, output
 * path and listener, can poll `isRunning`, and later calls stop.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import com.valdanor.pdd_av_foundation.androidcamera.config.EncodeSettings;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.record.RecordMode;

import java.util.HashMap;

public interface CameraController {
    interface ControllerListener {
        void onStart();

        void onError(int error);

        /**
         * Completion and stats events are optional for listeners, so implementers need only handle
         * start and error.
         */
        default void onComplete() {
        }

        default void onStats(HashMap<String, String> strParams, HashMap<String, Float> floatParams, float fps) {
        }
    }

    /**
     * camera 的初始启动
     */
    void start(RecordMode recordMode, EncodeSettings encode, String outputPath, ControllerListener lister);

    /**
     * 是否在运行
     *
     * @return Whether the controller is running.
     */
    boolean isRunning();

    /**
     * camera 的结束
     */
    void stop();

    void setRenderer(CameraReporter renderer);
}
