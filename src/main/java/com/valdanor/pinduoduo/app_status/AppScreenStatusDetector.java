/*
 * Fans a screen broadcast action out to listeners held in a CopyOnWriteArrayList, so each loop
 * walks a snapshot and is not disturbed by concurrent changes to the list.
 */
package com.valdanor.pinduoduo.app_status;

import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches screen status broadcasts to the registered listeners.
 */
public class AppScreenStatusDetector {

    /**
     * registered screen listeners
     */
    private CopyOnWriteArrayList<AppScreenListener> listeners = new CopyOnWriteArrayList<>();


    /**
     * Screen off, screen on and user present each call the matching callback, other actions are
     * skipped, and an empty list returns before the loop.
     */
    final void dispatchScreenAction(String action) {
        if (listeners.isEmpty()) {
            return;
        }

        for (AppScreenListener screenListener : listeners) {
            if (screenListener == null) {
                return;
            }
            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                    screenListener.onScreenOff();
                    break;

                case Intent.ACTION_SCREEN_ON:
                    screenListener.onScreenOn();
                    break;

                case Intent.ACTION_USER_PRESENT:
                    screenListener.onUserPresent();
                    break;

                default:
                    break;
            }
        }
    }

}
