/*
 * Contract for a video renderer that exposes its Android View and captures frames either through
 * the deprecated getSnapshot or through a SnapshotListener tagged with a caller-chosen callback
 * id. It also accepts display settings such as aspect ratio, rotation, video size, log tag and
 * first-frame state.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render3;

import android.graphics.Bitmap;
import android.view.View;

import com.valdanor.pdd_av_fundation.pddplayer.surface2.VideoDisplayListener;

public interface VideoRenderer {

    View getView();

    /**
     * Deprecated; snapshots can also come through the SnapshotListener passed to takeSnapshot.
     */
    @Deprecated
    Bitmap getSnapshot();

    void takeSnapshot(SnapshotListener listener, int callbackId);

    void setAspectRatio(int ratio);

    void setVideoDisplayedListener(VideoDisplayListener listener);

    void setVideoRotation(int degree);

    void setFirstFrameDecoded(boolean decoded);

    void setLogTag(String logTag);

    void cleanDisplay();

    void setVideoSize(int width, int height);
}
