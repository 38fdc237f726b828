/*
 * Turns the -99087 error state into a mapped error event. The native codes arrive in int_arg1 and
 * int_arg2, and the work is posted with runOnPlayer, which also passes the extra code to
 * PlayerNetManager.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler;

import android.os.Bundle;

import com.media.tronplayer.net.PlayerNetManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.BundlePool;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.ErrorCodeListener;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class OnErrorModule extends BasePlayerModule {
    public OnErrorModule(PlayerController controller) {
        super(controller);
    }

    @Override
    public void onPlayerEvent(int event, Bundle bundle) {
        // A null bundle makes every event a no-op, including -99087.
        if (bundle == null) {
            return;
        }
        switch (event) {
            case -99087:
                final int arg1 = bundle.getInt("int_arg1");
                final int arg2 = bundle.getInt("int_arg2");
                PlayerLogger.w("OnErrorModule", logTag, "onError what " + arg1 + " extra " + arg2);
                final PlayerController player = getPlayer();
                if (player == null) {
                    return;
                }
                // The arguments are swapped into reportError's order: arg2 becomes extra and arg1
                // becomes what.
                runOnPlayer(() -> reportError(arg2, arg1));
                break;
        }
    }

    /**
     * what picks the event code through ErrorCodeListener.mapErrorCode, and extra travels in the
     * Bundle as extra_code.
     */
    private void reportError(int extra, int what) {
        PlayerNetManager.getInstance().handleError(extra);
        Bundle bundle = BundlePool.obtain();
        bundle.putInt("extra_code", extra);
        sendEvent(ErrorCodeListener.mapErrorCode(what), bundle);
    }
}
