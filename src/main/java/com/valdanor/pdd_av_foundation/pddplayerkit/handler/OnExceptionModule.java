/*
 * Handles the -99088 exception state by reading the two native codes and posting handleException
 * with runOnPlayer. On the player thread it records HEVC failures in HevcExceptionGuard and
 * forwards both codes as a command with sendCommandWithValue.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler;

import android.os.Bundle;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_foundation.pddplayerkit.codec.HevcExceptionGuard;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class OnExceptionModule extends BasePlayerModule {
    public OnExceptionModule(PlayerController controller) {
        super(controller);
    }

    @Override
    public void onPlayerEvent(int event, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        switch (event) {
            case -99088:
                final int arg1 = bundle.getInt("int_arg1");
                final int arg2 = bundle.getInt("int_arg2");
                PlayerLogger.w("OnExceptionModule", logTag, "onException what " + arg1 + " extra " + arg2);
                PlayerController playerController = getPlayer();
                if (playerController == null) {
                    return;
                }
                runOnPlayer(() -> handleException(playerController, arg1, arg2));
                break;
        }
    }

    private void handleException(PlayerController playerController, int arg1, int arg2) {
        // Recording is skipped only when the enableExceptionOpt switch is on and the player is
        // stopped or releasing; in every other case codes -55001 and -55002 are recorded. For
        // example, with the switch on and bool_is_stop true, nothing is recorded.
        boolean shouldIgnoreException = playerController.getStateParams(103).getBoolean("bool_is_stop")
                || playerController.getStateParams(103).getBoolean("bool_has_releasing");
        if (!InnerPlayerGreyUtil.enableExceptionOpt() || !shouldIgnoreException) {
            switch (arg1) {
                case -55002:
                case -55001:
                    HevcExceptionGuard.getInstance().recordHevcException();
                    break;
            }
        }
        // Runs whether or not the exception was recorded, so the command always goes out.
        sendCommandWithValue(arg1, arg2, null);
    }
}
