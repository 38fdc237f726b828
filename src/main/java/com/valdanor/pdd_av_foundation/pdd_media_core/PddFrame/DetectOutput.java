/*
 * Holds a face count and a FaceInfo carrying a trigger value, a trigger flag and a list of
 * per-face metrics, exposed through getters only.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

import com.valdanor.layout.LayoutInfo;

import java.util.ArrayList;

public class DetectOutput {

  private FaceInfo faceInfo;
  private int faceCount;

  public static class FaceInfo {
    public long trigger;
    public ArrayList<LayoutInfo.Metrics> faceAttributes;
    public boolean triggerAppear;
  }

  public FaceInfo getFaceInfo() {
    return faceInfo;
  }

  public int getFaceCount() {
    return faceCount;
  }
}
