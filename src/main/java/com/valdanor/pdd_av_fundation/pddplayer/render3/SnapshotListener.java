/*
 * Receives a captured video frame as a Bitmap through getBitmap.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render3;

import android.graphics.Bitmap;

/**
 * snapshot callback listener.
 */

public interface SnapshotListener {
    void getBitmap(Bitmap bitmap);
}
