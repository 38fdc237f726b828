/*
 * Holds the state that a render view shares with its render controller: the attached controller,
 * the surface and first-frame flags, the display listener, and the view and video parameters sent
 * to the renderer. Both render views pass every lifecycle and setting call to it. Its snapshot
 * methods reach the renderer through the attached controller. getAspectRatio returns the stored
 * scale mode, not the value given to setAspectRatio.
 */
package com.valdanor.pdd_av_fundation.pddplayer.surface2;

import android.graphics.Bitmap;
import android.view.View;

import com.valdanor.pdd_av_fundation.pddplayer.render3.SnapshotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.RenderController;

import java.lang.ref.WeakReference;

public interface ViewStateHandler {
    void attachGLThread(RenderController thread, WeakReference<NativeRenderTarget> selfRef);

    void detachGLThread();

    RenderController getGLThread();

    void setSurfaceCreated(boolean created);

    void setFirstFrameDecoded(View view, boolean hasFirstFrame);

    void notifyFirstFrame(View view, boolean notify);

    void setVideoDisplayedListener(VideoDisplayListener listener);

    VideoDisplayListener getVideoDisplayedListener();

    void cleanDisplay();

    void setViewSize(int w, int h);

    void setVideoRotation(int degree);

    void setAspectRatio(int aspectRatio);

    void setVideoSize(int videoWidth, int videoHeight);

    Bitmap getSnapshot();

    void captureFrame(SnapshotListener result, int type);

    int getVideoWidth();

    int getVideoHeight();

    int getAspectRatio();
}
