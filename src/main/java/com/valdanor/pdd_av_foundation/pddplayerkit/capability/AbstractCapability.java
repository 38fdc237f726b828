/*
 * Base for player capabilities: a BasePlayerPlugin that also implements PlayerCapability, with
 * empty onEvent and onMessage so that subclasses override only what they handle.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.capability;

import android.content.Context;
import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_foundation.pddplayerkit.plugin.BasePlayerPlugin;

public abstract class AbstractCapability extends BasePlayerPlugin implements PlayerCapability {
    /**
     * The shorter constructors pass null for the missing controller and context.
     */
    public AbstractCapability() {
        this(null, null);
    }

    public AbstractCapability(PlayerController container) {
        this(container, null);
    }

    public AbstractCapability(PlayerController container, Context context) {
        super(container, context);
    }

    @Override
    public void onEvent(int eventType, Bundle payload) {

    }

    @Override
    public void onMessage(int messageType, Bundle extras) {

    }
}
