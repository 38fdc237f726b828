/*
 * Gson target for a remote JSON video config. Each integer flag reads as true only when it equals
 * exactly 1, and absent fields keep the initializers below: hardware on, HEVC off, PSNR off and no
 * size.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import com.google.gson.annotations.SerializedName;

public class RemoteVideoConfig {
    @SerializedName("videoWidth")
    private int videoWidth = 0;

    @SerializedName("videoHeight")
    private int videoHeight = 0;

    @SerializedName("isHardwareEncoder")
    private int isHardwareEncoder = 1;

    @SerializedName("isHevcEncoder")
    private int isHevcEncoder = 0;

    @SerializedName("openPsnr")
    private int openPsnr = 0;

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Any value other than 1, such as 2, reads as false.
     */
    public boolean isHardwareEncoder() {
        return isHardwareEncoder == 1;
    }

    public boolean isHevcEncoder() {
        return isHevcEncoder == 1;
    }

    public boolean isOpenPsnr() {
        return openPsnr == 1;
    }
}
