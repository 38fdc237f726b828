/*
 * No-op implementation of every FaceUiCallback method: each one only writes its own method name to
 * the log under a fixed tag and ignores its arguments. Because requestCameraPermission never calls
 * the listener it receives, no permission result is delivered through this class. It can stand in
 * wherever a FaceUiCallback is required but no screen should react.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.support.Listener;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.ui.DialogInfo;

/**
 * 空实现的 FaceUiCallback
 */
public class DummyFaceUiCallback implements FaceUiCallback {
    @Override
    public void requestCameraPermission(Listener listener) {
        logCallback("requestCameraPermission");
    }

    @Override
    public void onPermissionGranted() {
        logCallback("onPermissionGranted");
    }

    @Override
    public void onRealNameObtained(String realName) {
        logCallback("onRealNameObtained");
    }

    @Override
    public void onFasComplete() {
        logCallback("onFasComplete");
    }

    @Override
    public void showPrompt(int step) {
        logCallback("showPrompt");
    }

    @Override
    public void showDialog(DialogInfo dialog) {
        logCallback("showDialog");
    }

    @Override
    public void startCountDown(boolean start) {
        logCallback("startCountDown");
    }

    @Override
    public void onDigestInfoObtained() {
        logCallback("onDigestInfoObtained");
    }

    @Override
    public void setBgColor(String color, float alpha) {
        logCallback("setBgColor");
    }

    @Override
    public void setBgColorWithAnim(String startColor, String endColor, float duration) {
        logCallback("setBgColorWithAnim");
    }

    @Override
    public void startProgress(int duration) {
        logCallback("startProgress");
    }

    @Override
    public void stopProgress() {
        logCallback("stopProgress");
    }

    /**
     * Logs just the method name, so for example showDialog logs "showDialog" under
     * "FaceAntiSpoofing.DummyCallback", with no dialog details or color values.
     */
    private void logCallback(String methodName) {
        Logger2.info("FaceAntiSpoofing.DummyCallback", methodName);
    }
}
