/*
 * Startup entry point that initializes PlayerPreloadManager's cache from the given context and
 * always returns 0.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.common;

import android.content.Context;

import com.valdanor.pdd_av_foundation.pddplayerkit.preload.PlayerPreloadManager;

import java.io.File;

public class PlayerInit {
    public static int initPlayer(Context context, File cacheDir) {
        int ret = 0;
        PlayerPreloadManager.getInstance().initCache(context);
        return ret;
    }

}
