/*
 * Callback contract for touch input: raw motion events, reset requests and focus changes.
 */
package com.valdanor.pdd_av_foundation.androidcamera.callback;

import android.view.MotionEvent;

public interface TouchListener {

    void onReset();

    void onTouch(MotionEvent event);

    void onFocusChange(boolean focus);
}
