/*
 * Declares a data-only holder for layout measurements, with no methods and no checks on the values
 * stored.
 */
package com.valdanor.layout;

import android.graphics.RectF;

import java.util.ArrayList;

public interface LayoutInfo {
  /**
   * Every field is public and mutable; scalar floats start at -1, lists at null and count at zero
   * until a caller assigns them.
   */
  class Metrics {
    public float scale = -1f;
    public ArrayList<Float> lineWidths = null;
    public RectF bounds = null;
    public boolean vertical = false;
    public float minHeight = -1f;
    public float maxHeight = -1f;
    public float spacing = -1f;
    public int count = 0;
    public ArrayList<Float> xs = null;
    public ArrayList<Float> ys = null;
    public ArrayList<Float> ascents = null;
    public ArrayList<Float> descents = null;
    public ArrayList<Float> paddings = null;
    public ArrayList<Float> margins = null;
    public ArrayList<Float> offsets = null;
  }
}
