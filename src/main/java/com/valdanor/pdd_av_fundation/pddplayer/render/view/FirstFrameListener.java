/*
 * Receives the view that showed its first frame, with wall-clock and elapsed-realtime
 * milliseconds.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.view;

import android.view.View;

public interface FirstFrameListener {
    void onFirstFrameDisplayed(View view, long wallTime, long relativeTime);
}
