/*
 * Shared state for the debug readers: a name, an enabled switch and a store that starts as a
 * DefaultConfigProvider.
 */
package com.valdanor.pinduoduo.arch.config.debugger;

import com.valdanor.pinduoduo.arch.config.mango.ConfigStore;
import com.valdanor.pinduoduo.arch.config.mango.gray.DefaultConfigProvider;

public abstract class DebuggerBase {

    protected String name;

    protected volatile boolean enabled;

    /**
     * Subclasses check for this initial type in refresh to decide whether to swap in their own
     * store.
     */
    protected ConfigStore store = new DefaultConfigProvider();

    /**
     * The name argument is ignored; the result is just the enabled switch.
     */
    public boolean isEnabledFor(String name) {
        return enabled;
    }

    protected abstract void refresh();
}
