package com.valdanor.pinduoduo.faceantispoofing.almighty;

import com.valdanor.almighty.ai.io.ObjectDataWriter;

/**
 * Hands the detection parameters of a frame ("fas_input_writer") to the native face anti-spoofing
 * session.
 */
public class FASInputWriter implements ObjectDataWriter<FaceAntiSpoofingParams> {

  @Override
  public boolean writeData(long session, String name, FaceAntiSpoofingParams data) {
    return setInput(session, name, data);
  }

  private native boolean setInput(long session, String name, FaceAntiSpoofingParams params);
}
