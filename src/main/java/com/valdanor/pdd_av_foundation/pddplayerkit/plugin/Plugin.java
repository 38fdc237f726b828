/*
 * Contract for a player plugin: it takes a manager and a callback, receives events and messages,
 * and is bracketed by onAttached and onDetached.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.plugin;

import android.os.Bundle;

/**
 * Plugin Interface
 */
public interface Plugin {
    void setManager(PluginManager manager);

    void setListener(PluginCallback listener);

    void onEvent(int event, Bundle eventBundle);

    void onMessage(int type, Bundle eventBundle);

    String getId();

    void onAttached();

    void onDetached();

    void detach();
}
