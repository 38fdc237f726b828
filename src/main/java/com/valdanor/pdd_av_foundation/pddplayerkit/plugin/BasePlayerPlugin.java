/*
 * Base for player plugins that holds the controller weakly and forwards work to it. The manager
 * injects itself, a callback and an id. Every forwarding helper looks up the live controller
 * through getPlayer and does nothing once it is gone; getReporter then returns null. The four
 * dispatch helpers differ only in the first code they pass to sendMessage (1 to 4) and in which
 * arguments they fill.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.plugin;

import android.content.Context;
import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;

import java.lang.ref.WeakReference;

public abstract class BasePlayerPlugin implements Plugin {

    private PluginManager manager;
    private PluginCallback listener;
    private String id;

    private Context context;
    protected String tag;
    /**
     * Weak, so the plugin does not keep the controller reachable. It stays null when the
     * constructor got no host, which turns every forwarding helper below into a no-op.
     */
    protected WeakReference<PlayerController> hostRef;

    public BasePlayerPlugin(PlayerController host, Context context) {
        this.tag = "" + hashCode();
        if (host != null) {
            this.hostRef = new WeakReference<>(host);
            // With a host the tag becomes the host info's extra field; without one it stays the
            // decimal hashCode string set above.
            this.tag = host.getInfo().extra;
        }
        this.context = context;
    }

    @Override
    public final void setManager(PluginManager manager) {
        this.manager = manager;
    }

    @Override
    public final void setListener(PluginCallback listener) {
        this.listener = listener;
    }

    /**
     * Package-private, so only code in this package, such as DefaultPluginManager on insertion,
     * assigns the id that getId returns.
     */
    void setId(String id) {
        this.id = id;
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public void onAttached() {}

    @Override
    public void onDetached() {}

    @Override
    public void detach() {
        // Clears only the context; the manager, listener, id and host reference are kept.
        context = null;
    }

    protected PlayerController getPlayer() {
        // Returns null when there is no host or it has been garbage-collected, and every helper
        // below uses that null to skip forwarding.
        return (hostRef != null && hostRef.get() != null) ? hostRef.get() : null;
    }

    protected void dispatchState(int state, Bundle bundle) {
        PlayerController container = getPlayer();
        if (container != null) {
            container.sendMessage(1, state, 0, bundle, null);
        }
    }

    protected void dispatchEvent(int event, Bundle bundle) {
        PlayerController container = getPlayer();
        if (container != null) {
            container.sendMessage(2, event, 0, bundle, null);
        }
    }

    protected void dispatchMessage(int type, int subType, Bundle bundle) {
        PlayerController container = getPlayer();
        if (container != null) {
            container.sendMessage(3, type, subType, bundle, null);
        }
    }

    protected void dispatchBytes(int type, byte[] bytes, Bundle bundle) {
        PlayerController container = getPlayer();
        if (container != null) {
            container.sendMessage(4, type, 0, bundle, bytes);
        }
    }

    protected PlayerReporter getReporter() {
        PlayerController container = getPlayer();
        if (container != null) {
            return container.getReporter();
        }
        return null;
    }

    /**
     * Set options
     *
     * @param option The option
     */
    protected void setOption(PlayerOption option) {
        PlayerController container = getPlayer();
        if (container != null) {
            container.setPlayerOptions(null, option);
        }
    }

    protected void runOnWorkThread(Runnable task) {
        PlayerController provider = getPlayer();
        if (provider != null) {
            // Which thread runs the task is left to the controller. With no live controller the
            // task is dropped, not run inline.
            provider.runOnWorkThread(task);
        }
    }

    protected void runOnMainThread(Runnable task) {
        PlayerController provider = getPlayer();
        if (provider != null) {
            provider.runOnMainThread(task);
        }
    }
}
