/*
 * Plain data holder that pairs a frame index and timestamp with a map of named long costs and a
 * list of rectangle regions.
 */
package com.valdanor.pdd_av_foundation.androidcamera.audio;

import android.graphics.RectF;

import java.util.List;
import java.util.Map;

public class FrameInfo {
    public int index;
    public Map<String, Long> costs;
    public long timestamp;
    public List<RectF> regions;

}
