package com.media.tronplayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdanor.pdd_av_foundation.services.AVCommonShell;

/**
 * The player's capabilities and version as the loaded core last reported them, kept on disk so
 * that they can be answered before the native libraries load again.
 */
public class PlayerCapabilityCache {

    public static final String PLAYER_VERSION = "player_version";

    private static final String STORE = "tron_player_capability";

    private static final String SUPPORT_RTMP = "support_rtmp";

    private static final String SUPPORT_MP3 = "support_mp3";

    private static final String SUPPORT_PCM = "support_pcm";

    private static SharedPreferences store() {
        Context context = AVCommonShell.getInstance().getContext();
        return context == null ? null : context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static void setMMKVCapability(String key, boolean support) {
        SharedPreferences store = store();
        if (store != null) {
            store.edit().putBoolean(key, support).apply();
        }
    }

    public static boolean getMMKVCapability(String key) {
        SharedPreferences store = store();
        return store != null && store.getBoolean(key, false);
    }

    public static void setMMKVPlayerVersion(String key, String version) {
        SharedPreferences store = store();
        if (store != null) {
            store.edit().putString(key, version).apply();
        }
    }

    public static String getMMKVPlayerVersion() {
        SharedPreferences store = store();
        return store == null ? "" : store.getString(PLAYER_VERSION, "");
    }

    public static void setSupportRtmp(boolean support) {
        setMMKVCapability(SUPPORT_RTMP, support);
    }

    public static boolean isSupportRtmp() {
        return getMMKVCapability(SUPPORT_RTMP);
    }

    public static void setSupportMP3(boolean support) {
        setMMKVCapability(SUPPORT_MP3, support);
    }

    public static boolean isSupportMP3() {
        return getMMKVCapability(SUPPORT_MP3);
    }

    public static void setSupportPCM(boolean support) {
        setMMKVCapability(SUPPORT_PCM, support);
    }

    public static boolean isSupportPCM() {
        return getMMKVCapability(SUPPORT_PCM);
    }
}
