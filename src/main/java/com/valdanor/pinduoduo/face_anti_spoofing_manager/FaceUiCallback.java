/*
 * UI-side hooks for the face anti-spoofing flow, covering permission requests, prompts, dialogs,
 * background color, countdown and progress display. DummyFaceUiCallback implements every method by
 * logging only its name.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.support.Listener;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.ui.DialogInfo;

public interface FaceUiCallback {

    void requestCameraPermission(Listener listener);

    void onPermissionGranted();

    void onRealNameObtained(String realName);

    void onFasComplete();

    void showPrompt(int step);

    void showDialog(DialogInfo dialog);

    void startCountDown(boolean start);

    void onDigestInfoObtained();

    void setBgColor(String color, float alpha);

    void setBgColorWithAnim(String startColor, String endColor, float duration);

    void startProgress(int duration);

    void stopProgress();
}
