/*
 * Static registration slots read by `DetectorShell` and `EffectManagerShell`; they must be
 * assigned before those shells are called, or the shells return null.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import com.valdanor.pdd_av_foundation.androidcamera.controller.EffectManager;

public class ShellClasses {
    public static Class<? extends Detector> detectorCls;

    public static Class<? extends EffectManager> effectManagerCls;
}
