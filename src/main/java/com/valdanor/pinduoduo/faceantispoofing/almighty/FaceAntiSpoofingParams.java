/*
 * Plain holder that is wrapped as an object tensor and fed to the "fas_input_writer" input.
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty;

public class FaceAntiSpoofingParams {
  public int type;
  public String key;
  public String value;
  public String name;
  public float threshold;
}
