/*
 * Gives the native AI buffer-reading interface its quality info. readData delegates to read, which
 * answers only the module name "fas_quality_info_reader" through a native call and returns null
 * for any other name.
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty;

import android.text.TextUtils;

import com.valdanor.almighty.ai.io.BufferDataWriter;
import com.valdanor.logger.Logger2;

public class FASQualityInfoReader implements BufferDataWriter {

  private static final String TAG = "FaceAntiSpoofing.FASQualityInfoReader";

  @Override
  public Object readData(long session, String moduleName) {
    return read(session, moduleName);
  }

  public FASQualityInfo read(long session, String moduleName) {
    Logger2.info(TAG, "[read] name: " + moduleName);
    if (TextUtils.equals("fas_quality_info_reader", moduleName)) {
      return getQualityInfo(session, moduleName);
    }
    return null;
  }

  private native FASQualityInfo getQualityInfo(long session, String moduleName);

}
