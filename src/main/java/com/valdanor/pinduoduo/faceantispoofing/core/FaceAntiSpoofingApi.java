/*
 * Thin facade that forwards each lifecycle call to the FaceAlgorithm held by FaceInitShell. The
 * constructor initialises that algorithm with the context, frame size and callback; start, pause,
 * resume and stop then drive the preview. release frees the camera and clears the shared instance,
 * so the next getAlgorithm call creates a fresh one that must be initialised again through a new
 * constructor call.
 */
package com.valdanor.pinduoduo.faceantispoofing.core;

import android.content.Context;
import android.view.View;

import com.valdanor.pinduoduo.faceantispoofing.init.FaceInitShell;

public class FaceAntiSpoofingApi {

    public FaceAntiSpoofingApi(Context context,FaceAntiSpoofingApi.FaceCallback callback, int width, int height) {
        FaceInitShell.getAlgorithm().init(context, width, height, callback);
    }

    public void start() {
        FaceInitShell.getAlgorithm().startPreview();
    }

    public View getView() {
        return FaceInitShell.getAlgorithm().getPreviewView();
    }

    public void pause() {
        FaceInitShell.getAlgorithm().pausePreview();
    }

    public void resume() {
        FaceInitShell.getAlgorithm().resumePreview();
    }

    public void stop() {
        FaceInitShell.getAlgorithm().unbind();
    }

    public void release(){
        FaceInitShell.getAlgorithm().releaseCamera();
        FaceInitShell.reset();
    }

    public interface FaceCallback{
        void onFrame(byte[] buffer, int width, int height, int format, int sgImgFaceReturn);
        void onColorPosition(int index);
        void onFaceAppear();
        void onStatusChanged(int status);

    }
}
