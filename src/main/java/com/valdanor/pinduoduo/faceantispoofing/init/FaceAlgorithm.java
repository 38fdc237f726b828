package com.valdanor.pinduoduo.faceantispoofing.init;

import android.content.Context;
import android.view.View;

import com.valdanor.pinduoduo.faceantispoofing.core.DetectionStatus;
import com.valdanor.pinduoduo.faceantispoofing.core.FaceAntiSpoofingApi;

/**
 * Camera and recording side of the face check, registered through FaceInitShell.setAlgorithmClass.
 */
public interface FaceAlgorithm {
    void init(Context context, int width, int height, FaceAntiSpoofingApi.FaceCallback faceCallback);

    void unbind();

    View getPreviewView();

    void startPreview();

    void resumePreview();

    void pausePreview();

    void releaseCamera();

    void startDetect(String path, DetectionStatus.RecordCallback callback);

    void stopDetect();

    boolean isDetecting();
}
