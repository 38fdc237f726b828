/*
 * Reads a numeric preloader policy from the experiment config once, when the class loads, and logs
 * it. It then answers whether native stream selection is on by comparing that number with the
 * position of an enum constant.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import com.media.tronplayer.net.PlayerDNSProxy;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class PreloaderPolicy implements ForbiddenMarker {
    /**
     * Parsed with a fallback of 0, which is the SELECT_DEFAULT position and leaves native
     * selection off.
     */
    private static long sPreloaderPolicy = PlayerDNSProxy.parseLong(ExpConfigShell.getInstance().getString("ab_player_preloader_policy_type_6430", "0"), 0);
    static {
        PlayerLogger.i("PreloaderApi", "PreloaderApi", "sPreloaderPolicy is " + sPreloaderPolicy);
    }

    public static boolean isNativeSelectEnabled() {
        // Compares against the ordinal, so the enum order is part of the config contract:
        // SELECT_STREAM_NATIVE has ordinal 2, so policy values 2 and 3 enable native selection and
        // 0 or 1 do not.
        return sPreloaderPolicy >= PreloadSelectType.SELECT_STREAM_NATIVE.ordinal();
    }

    public enum PreloadSelectType {
        SELECT_DEFAULT, // default preload
        SELECT_STREAM_WORKTHREAD,
        SELECT_STREAM_NATIVE,
        SELECT_STREAM_NATIVE_RUNNOBLOCK
    }
}
