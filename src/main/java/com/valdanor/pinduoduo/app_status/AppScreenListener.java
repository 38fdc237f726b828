package com.valdanor.pinduoduo.app_status;

/**
 * The listener interface for receiving app screen events.
 * <p>
 * The class that is interested in processing a screen
 * event implements this interface. When the screen
 * event occurs, that object's appropriate
 * method is invoked by {@link AppScreenStatusDetector}.
 * </p>
 */

public interface AppScreenListener {
    /**
     * Interface definition for a callback to be invoked when the screen goes on.
     */
    default void onScreenOn() {}

    /**
     * Interface definition for a callback to be invoked when the screen goes off.
     */
    default void onScreenOff() {}

    /**
     * Interface definition for a callback to be invoked when the user is present after unlocking the device.
     */
    default void onUserPresent() {}
}
