package com.valdanor.pdd_av_foundation.pddplayerkit.cache;

import android.content.Context;

import com.valdanor.pdd_av_foundation.pddplayerkit.common.PlayerInit;

import java.io.File;

/**
 * The app's entry to the player's video cache: init hands the context and the cache folder to
 * the player's start-up, which sets up the preloader's cache once.
 */
public class VideoCacheManager {

    public static void init(Context context, File dir) {
        PlayerInit.initPlayer(context.getApplicationContext(), dir);
    }
}
