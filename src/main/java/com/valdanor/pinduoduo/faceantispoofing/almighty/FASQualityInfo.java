package com.valdanor.pinduoduo.faceantispoofing.almighty;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-frame face quality scores that native code fills in (FASQualityInfoReader): brightness,
 * occlusion and angle.
 */
public class FASQualityInfo {
  public float[] brightnessList;
  public float[] occlusionList;
  public float[] angleList;

  /** The scores as a list; null scores give an empty list. */
  public List<Float> toList(float[] values) {
    List<Float> list = new ArrayList<>();
    if (values != null) {
      for (float value : values) {
        list.add(value);
      }
    }
    return list;
  }
}
