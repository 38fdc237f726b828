/*
 * Builds a per-stream-type core name by appending "_player_core" to the type name, and reads
 * experiment flags, treating only the exact string "true" as enabled.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import com.valdanor.pdd_av_fundation.pddplayer.protocol.StreamTypes;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;

public class PlayerCoreConfig {

    public static String getCoreName(int streamType) {
        return StreamTypes.getTypeName(streamType) + "_player_core";
    }

    public static boolean isConfigEnabled(String key) {
        String coreConfig = ExpConfigShell.getInstance().getString(key, "");
        return coreConfig.equals("true");
    }

}
