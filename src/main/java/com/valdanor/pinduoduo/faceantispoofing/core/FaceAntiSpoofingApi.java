package com.valdanor.pinduoduo.faceantispoofing.core;

import android.content.Context;
import android.view.View;

import com.valdanor.pinduoduo.faceantispoofing.init.FaceInitShell;

public class FaceAntiSpoofingApi {

    public FaceAntiSpoofingApi(Context context,FaceAntiSpoofingApi.FaceCallback callback, int width, int height) {
        FaceInitShell.getAlgorithm().init(context, width, height, callback);
    }

    public void start() {
        FaceInitShell.getAlgorithm().start();
    }

    public View getView() {
        return FaceInitShell.getAlgorithm().getView();
    }

    public void pause() {
        FaceInitShell.getAlgorithm().pause();
    }

    public void resume() {
        FaceInitShell.getAlgorithm().resume();
    }

    public void stop() {
        FaceInitShell.getAlgorithm().stop();
    }

    public void release(){
        FaceInitShell.getAlgorithm().release();
        FaceInitShell.reset();
    }

    public interface FaceCallback{
        void onFrame(byte[] buffer, int width, int height, int format, int sgImgFaceReturn);
        void onColorPosition(int index);
        void onFaceAppear();
        void onStatusChanged(int status);

    }
}
