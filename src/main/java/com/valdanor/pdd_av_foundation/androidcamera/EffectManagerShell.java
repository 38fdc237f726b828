/*
 * Builds an `EffectManager` by reflection from the class registered in `ShellClasses`, then
 * initializes it with the context, detector, width value and GL event queue.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import android.content.Context;
import android.util.Log;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.controller.EffectManager;
import com.valdanor.pdd_av_foundation.androidcamera.render.GlEventQueue;

public class EffectManagerShell {
    public static EffectManager createEffectManager(Context context, Detector d, int previewTexButWidth, GlEventQueue eventQueue) {
        Class<? extends EffectManager> cls = ShellClasses.effectManagerCls;
        if (cls != null) {
            try {
                // An exception from construction or from `init` is logged and falls through to
                // return null, so callers get either an initialized manager or null.
                EffectManager effectManager = cls.newInstance();
                if (effectManager != null) {
                    effectManager.init(context, d, previewTexButWidth, eventQueue);
                    return effectManager;
                }
            } catch (Exception e) {
                Logger2.error("EffectManagerShell", "newInstance exception: " + Log.getStackTraceString(e));
            }
        }

        Logger2.error("EffectManagerShell", "sEffectManagerCls is null");

        return null;
    }
}
