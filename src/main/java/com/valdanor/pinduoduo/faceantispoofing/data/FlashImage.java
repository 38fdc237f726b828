package com.valdanor.pinduoduo.faceantispoofing.data;

/**
 * One frame taken under a flash colour.
 */
public class FlashImage {
    public String fileName;
    public String color;
    public int index;
    public int passFrameCount;
    public float lightIntensity;

    public void setLightIntensity(float lightIntensity) {
        this.lightIntensity = lightIntensity;
    }
}
