/*
 * Routes player logs to the shared LoggerFacade and prefixes each tag with "TronPlayer_". The
 * three-argument forms also put the player id in brackets ahead of the text, so w("Codec", "p1",
 * "busy") logs tag "TronPlayer_Codec" with text "[p1]busy". isDebug reads the app's debuggable
 * flag.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.valdanor.pdd_av_foundation.services.LoggerFacade;

public class PlayerLogger {

    private static final String LIB_TAG = "TronPlayer";

    /**
     * The two-argument forms carry no player id and are deprecated in favour of the forms that
     * take one.
     */
    @Deprecated
    public static void v(String tag, String text) {
        LoggerFacade.getInstance().verbose(LIB_TAG + "_" + tag, text);
    }

    @Deprecated
    public static void d(String tag, String text) {
        LoggerFacade.getInstance().debug(LIB_TAG + "_" + tag, text);
    }

    @Deprecated
    public static void i(String tag, String text) {
        LoggerFacade.getInstance().info(LIB_TAG + "_" + tag, text);
    }

    @Deprecated
    public static void w(String tag, String text) {
        LoggerFacade.getInstance().warn(LIB_TAG + "_" + tag, text);
    }

    @Deprecated
    public static void e(String tag, String text) {
        LoggerFacade.getInstance().error(LIB_TAG + "_" + tag, text);
    }

    /**
     * A null player_id is concatenated as the text "null", giving "[null]" before the message.
     */
    public static void v(String tag, String player_id, String text) {
        LoggerFacade.getInstance().verbose(LIB_TAG + "_" + tag, "[" + player_id + "]" + text);
    }

    public static void d(String tag, String player_id, String text) {
        LoggerFacade.getInstance().debug(LIB_TAG + "_" + tag, "[" + player_id + "]" + text);
    }

    public static void i(String tag, String player_id, String text) {
        LoggerFacade.getInstance().info(LIB_TAG + "_" + tag, "[" + player_id + "]" + text);
    }

    public static void w(String tag, String player_id, String text) {
        LoggerFacade.getInstance().warn(LIB_TAG + "_" + tag, "[" + player_id + "]" + text);
    }

    public static void e(String tag, String player_id, String text) {
        LoggerFacade.getInstance().error(LIB_TAG + "_" + tag, "[" + player_id + "]" + text);
    }

    /**
     * Returns true only when FLAG_DEBUGGABLE is set in the application info. Any exception, such
     * as one from a null context, yields false.
     */
    public static boolean isDebug (Context context) {
        boolean debug = false;
        try {
            debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            // do nothing
        }
        return debug;
    }
}
