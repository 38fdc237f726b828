/*
 * Base for value holders: a mutable value plus an atomic changed flag. isChanged reports the flag
 * only when enabled is true, and enabled is fixed once at class load from a remote switch or
 * AimiGlobalConfig.DEBUG; otherwise isChanged is always false.
 */
package com.valdanor.pinduoduo.arch.config.internal.holder;

import com.melvetor.android.common.config.AimiGlobalConfig;
import com.valdanor.pinduoduo.arch.config.mango.gray.RemoteConfigSwitches;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ValueHolder<T> {
    private static final boolean enabled = RemoteConfigSwitches.isOpenCacheVersion() || AimiGlobalConfig.DEBUG;
    private final AtomicBoolean changed = new AtomicBoolean(false);
    protected T value;

    public ValueHolder(T value){
        this.value = value;
    }

    public void setChanged(boolean has) {
        // compareAndSet from !has to has leaves the flag equal to has; if it already equals has,
        // nothing changes.
        this.changed.compareAndSet(!has, has);
    }

    public boolean isChanged() {
        if (enabled) {
            return changed.get();
        } else {
            return false;
        }
    }
}
