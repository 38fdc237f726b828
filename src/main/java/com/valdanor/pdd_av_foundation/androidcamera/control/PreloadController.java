/*
 * Starts a camera preload and handles its start and finish callbacks through the shared state. On
 * finish it reports the result to the camera1 context, then carries out any open deferred while
 * the preload ran.
 */
package com.valdanor.pdd_av_foundation.androidcamera.control;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.camera1.OperationQueue;

public class PreloadController extends CameraContext {

    public PreloadController(SharedState state) {
        this.state = state;
    }

    /**
     * Both branches take a fresh "preload" request key; while previewing, the preload is queued
     * via dispatchCallback instead of run at once.
     */
    public void startPreload() {
        if (state.cameraImpl.isPreviewing()) {
            String preloadKey = state.cameraImpl.getCameraParams().beginRequest("preload");
            OperationQueue.Operation op = new OperationQueue.Operation(() -> tryPreload(preloadKey), preloadKey, "preload");
            state.cameraImpl.dispatchCallback(op);
        } else {
            String preloadKey = state.cameraImpl.getCameraParams().beginRequest("preload");

            // A false result ends the request as failed straight away.
            if (!state.currentImpl.preLoadCamera(preloadKey, state.previewRef.get())) {
                Logger2.error(state.logTag, "preLoadCamera fail no thread");
                state.cameraImpl.onFinalDispose(preloadKey, false, 0, true);
            }
        }
    }

    private void tryPreload(String key) {
        if (!state.currentImpl.preLoadCamera(key, state.previewRef.get())) {
            Logger2.error(state.logTag, "preLoadCamera fail no thread");
            state.cameraImpl.onFinalDispose(key, false, 0, true);
        }
    }

    public void onPreloadStart() {
        Logger2.info(state.logTag, "onPreloadStart");
        state.cameraImpl.onStartPreload();
    }

    public void onPreloadFinish(int error, String reason) {
        if (error == 0) {
            Logger2.info(state.logTag, "onPreloadFinish success");
            state.cameraImpl.onPreloadSuccess();
            // reason fills the argument slot that holds the request key in startPreload.
            state.cameraImpl.onFinalDispose(reason, true, 0, true);
        } else {
            Logger2.info(state.logTag, "onPreloadFinish fail:" + error);
            state.cameraImpl.onPreloadFailed();
            state.cameraImpl.onFinalDispose(reason, false, 0, true);
        }

        // getAndSet(false) clears the flag atomically, so a pending open runs at most once each
        // time it is set; the pending fields are cleared only after openCamera returns.
        if (state.switchFlag.needOpen.getAndSet(false)) {
            Logger2.info(state.logTag, "onPreloadFinish now open camera");
            state.currentImpl.openCamera(state.switchFlag.pendingTarget, state.switchFlag.pendingKey,state.previewRef.get());
            state.switchFlag.pendingKey = null;
            state.switchFlag.pendingTarget = null;
        }
    }
}
