/*
 * Receives three events from a render view: surface ready, first frame shown, and surface
 * destroyed.
 */
package com.valdanor.pdd_av_fundation.pddplayer.surface2;

import android.view.View;

public interface VideoDisplayListener {
    void onSurfaceReady(View view);

    void onFirstFrameDisplayed(View view, long startTimeMillis, long startElapseMillis);

    void onSurfaceDestroyed(View view);
}
