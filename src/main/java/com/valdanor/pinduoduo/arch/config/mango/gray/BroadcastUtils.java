/*
 * Registers receivers and sends broadcasts through the current application context, using the
 * flagged registerReceiver overload on API 33 and above.
 */
package com.valdanor.pinduoduo.arch.config.mango.gray;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.valdanor.logger.Logger2;

/**
 * broadcast帮助类，Android 13 (API 33) 及以上注册receiver时需传入flag
 */
public class BroadcastUtils {

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Any exception is logged and swallowed, so the caller cannot tell that registration
        // failed and the receiver may simply never fire.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)  {
                PddActivityThread.currentApplication()
                        .registerReceiver(receiver, filter, 4); //即 Context.RECEIVER_NOT_EXPORTED
            } else {
                PddActivityThread.currentApplication().registerReceiver(receiver, filter);
            }
        } catch (Exception ex){
            Logger2.warn("RemoteConfig.BroadcastUtils", "registerBroadcast exception: ", ex);
        }
    }

    /**
     * Failures are only logged here too; nothing reports back whether the intent was sent.
     */
    public static void sendBroadcast(Intent intent) {
        try {
            PddActivityThread.currentApplication().sendBroadcast(intent);
        } catch (Exception ex) {
            Logger2.warn("RemoteConfig.BroadcastUtils", "send broadcast exception: ", ex);
        }
    }
}
