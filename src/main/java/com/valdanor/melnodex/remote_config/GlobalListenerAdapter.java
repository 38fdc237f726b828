/*
 * Wraps an AbstractTestBase so it can be registered as a ConfigListener.
 */
package com.valdanor.melnodex.remote_config;

import com.valdanor.abtest.api.AbstractTestBase;
import com.valdanor.pinduoduo.arch.config.ConfigListener;

/**
 * Maps onUpdate to onConfigChanged, onComplete to onABChanged, and onError to the base's
 * onUpdate with code and message.
 */
public class GlobalListenerAdapter extends ConfigListener {

    public GlobalListenerAdapter(AbstractTestBase listener) {
        this.listener = listener;
    }

    public AbstractTestBase listener;

    @Override
    public void onUpdate() {
        listener.onConfigChanged();
    }

    @Override
    public void onComplete() {
        listener.onABChanged();
    }

    @Override
    public void onError(int i, String s) {
        listener.onUpdate(i, s);
    }

    /**
     * Equality and hash both follow the wrapped base, so a fresh adapter around the same base
     * equals one built earlier; staticUnRegisterGlobalListener passes just such a fresh adapter.
     */
    @Override
    public int hashCode() {
        return listener.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof GlobalListenerAdapter)) return false;
        GlobalListenerAdapter value = (GlobalListenerAdapter) obj;
        // A null base throws NullPointerException here and in hashCode, because the constructor
        // stores the base unchecked.
        return listener.equals(value.listener);
    }
}
