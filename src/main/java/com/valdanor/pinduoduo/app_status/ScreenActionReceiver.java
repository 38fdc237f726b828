/*
 * Forwards each received broadcast's action to the AppScreenStatusDetector it was built with,
 * logging the action first.
 */
package com.valdanor.pinduoduo.app_status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;

/**
 * Broadcast receiver of user screen.
 */
class ScreenActionReceiver extends BroadcastReceiver {

    private static final String TAG = "AppScreenStatusDetector";

    private final AppScreenStatusDetector detector;

    ScreenActionReceiver(AppScreenStatusDetector detector) {
        this.detector = detector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // get the action of Intent
        String action = intent.getAction();
        Logger2.info(TAG, "receive %s", action);

        // An empty or null action is logged but not dispatched, because the detector switches on
        // the string and a null string would throw.
        if (TextUtils.isEmpty(action)) {
            return;
        }

        detector.dispatchScreenAction(action);
    }
}
