/*
 * Binds the native session named "face_anti_spoofing". The constructor registers the input writer
 * and the quality-info reader by name, and hasModel checks a model id by registering it natively
 * under that same session name.
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty;

import com.valdanor.almighty.ai.session.AlmightyCommonSessionJni;

public class FaceAntiSpoofingSessionJni extends AlmightyCommonSessionJni {

  protected native boolean register(String name, String modelId);

  public FaceAntiSpoofingSessionJni() {
    super();
    // These names must match those used elsewhere: the implementation sends data to
    // "fas_input_writer", and the reader answers only "fas_quality_info_reader".
    this.registerObjectWriter("fas_input_writer", new FASInputWriter());
    this.feedInput("fas_quality_info_reader", new FASQualityInfoReader());
  }

  @Override
  public boolean hasModel(String modelId) {
    return register("face_anti_spoofing", modelId);
  }

  @Override
  public String getName() {
    return "face_anti_spoofing";
  }

  @Override
  public String getSessionType() {
    return "face_anti_spoofing";
  }
}
