/*
 * Handles the player event -99087. It pushes a state on the controller, then on the main thread
 * updates network handling and the reporter, closes out the play session if the player was
 * prepared, and re-dispatches the error as a mapped event code.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.capability;

import android.os.Bundle;

import com.media.tronplayer.net.PlayerNetManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.BundlePool;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.ErrorCodeListener;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;

public class ErrorCapability extends AbstractCapability {
    public ErrorCapability(PlayerController container) {
        super(container);
    }

    @Override
    public void onEvent(int eventType, Bundle payload) {
        if (payload == null) {
            return;
        }
        // Any other event type, or a null payload, is ignored.
        switch (eventType) {
            case -99087: {
                final int what = payload.getInt("int_arg1");
                final int extra = payload.getInt("int_arg2");
                PlayerLogger.w("OnErrorCapability", tag, "onError what " + what + " extra " + extra);
                final PlayerController container = getPlayer();
                // Stops without any report when getPlayer() or getReporter() yields null.
                if (container == null) {
                    return;
                }
                final PlayerReporter reporter = getReporter();
                if (reporter == null) {
                    return;
                }
                // The state is pushed on the calling thread, before the reporting work is queued.
                container.pushState(1, -20003);
                final int errorCode = extra;
                // The values are captured as finals for the Runnable passed to runOnMainThread, which
                // does the handling.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handleError(errorCode, reporter, container, what);
                    }
                });
            }
        }
    }

    private void handleError(int extra, PlayerReporter reporter, PlayerController container, int what ) {
        PlayerNetManager.getInstance().handleError(extra);
        reporter.putFloat("error_code", (float) extra);
        reporter.putString("error_code_str", String.valueOf(extra));
        reporter.checkStallOnError();
        // Reads bool_has_prepared from the controller's state bundle for key 103.
        if (container.getStateParams(103).getBoolean("bool_has_prepared")) {
            //当prepared后出错自己reset下
            container.collectPlayerData();
            container.reportPlayEnd();
        }
        reporter.reportEvent(10);
        Bundle bundle = null;
        // The extra code travels in a pooled Bundle only when it is nonzero; a zero dispatches
        // with a null bundle.
        if (extra != 0) {
            bundle = BundlePool.obtain();
            bundle.putInt("extra_code", extra);
        }
        // The dispatched code comes from ErrorCodeListener.mapErrorCode applied to what, not to
        // extra.
        dispatchEvent(ErrorCodeListener.mapErrorCode(what), bundle);
    }
}
