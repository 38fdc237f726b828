/*
 * Base for handlers that reach a player controller through a weak reference, so a handler does not
 * keep the controller alive.
 */
package com.valdanor.pdd_av_foundation.playcontrol.handler;

import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayerInfoProvider;

import java.lang.ref.WeakReference;

public class WeakControllerHolder {

    /**
     * The hash-based value is replaced in the constructor by the controller's player id.
     */
    protected String logTag = hashCode() + "";
    protected WeakReference<PlayerInfoProvider> controllerRef;

    public WeakControllerHolder(PlayerInfoProvider controller) {
        // The controller must be non-null here, because its id is read immediately.
        logTag = controller.getPlayerId();
        controllerRef = new WeakReference<>(controller);
    }

    /**
     * Returns null once the controller has been garbage-collected. Callers must check for null on
     * every use.
     */
    protected PlayerInfoProvider getController() {
        if (controllerRef == null || controllerRef.get() == null) {
            return null;
        }
        return controllerRef.get();
    }
}
