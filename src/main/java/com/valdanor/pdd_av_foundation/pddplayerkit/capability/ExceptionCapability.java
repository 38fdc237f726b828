/*
 * Handles the player event -99088. It pushes a state on the controller, then on the main thread
 * stores both codes in the reporter and forwards them as a message.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.capability;

import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;

public class ExceptionCapability extends AbstractCapability {
    public ExceptionCapability(PlayerController container) {
        super(container);
    }

    @Override
    public void onEvent(int eventType, Bundle payload) {
        if (payload == null) {
            return;
        }
        // Other event types and null payloads are ignored.
        switch (eventType) {
            case -99088 : {
                final int what = payload.getInt("int_arg1");
                final int extra = payload.getInt("int_arg2");
                PlayerLogger.w("OnExceptionCapability", tag, "onException what "+ what + " extra " + extra);
                final PlayerController container = getPlayer();
                // Stops without any report when getPlayer() or getReporter() yields null.
                if (container == null) {
                    return;
                }
                final PlayerReporter reporter = getReporter();
                if (reporter == null) {
                    return;
                }
                // Pushed on the calling thread before the report is queued; what and extra are
                // already final, so the Runnable captures them directly.
                container.pushState(1, -20008);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        reportException(reporter, what, extra);
                    }
                });
            }
        }
    }

    private void reportException(PlayerReporter reporter, int what, int extra) {
        reporter.putFloat("exception_code", (float) what);
        reporter.putFloat("exception_extra_code", (float) extra);
        // Unlike the error path, the raw what becomes the message type and extra its argument,
        // with no bundle and no code mapping.
        dispatchMessage(what, extra, null);
    }
}
