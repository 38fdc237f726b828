/*
 * Builds a `Detector` by reflection from the class registered in `ShellClasses`, returning null
 * when none is registered or construction fails.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import android.util.Log;

import com.valdanor.logger.Logger2;

public class DetectorShell {
    public static Detector createDetector() {
        Class<? extends Detector> cls = ShellClasses.detectorCls;
        if (cls != null) {
            try {
                // Needs an accessible no-argument constructor; any exception is logged and falls
                // through to return null.
                Detector d = cls.newInstance();
                if (d != null) {
                    return d;
                }
            } catch (Exception e) {
                Logger2.error("DetectorShell", "newInstance exception: " + Log.getStackTraceString(e));
            }
        }

        Logger2.error("DetectorShell", "sDetectorCls is null");
        return null;
    }
}
