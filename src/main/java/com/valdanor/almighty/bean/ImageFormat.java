/*
 * Lists image pixel layouts, each paired with a fixed integer returned by getValue.
 */
package com.valdanor.almighty.bean;

public enum ImageFormat {
    RGBA(0),
    YUV_NV21(1),
    YUV_I420(2),
    YUV_NV12(3);

    private int value;

    ImageFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
