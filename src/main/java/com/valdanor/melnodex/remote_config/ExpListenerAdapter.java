/*
 * Wraps a ConfigChangeListener as a TripleCallback, passing the three strings of each onResult
 * straight to onConfigChanged in the same order.
 */
package com.valdanor.melnodex.remote_config;

import com.valdanor.config.ConfigChangeListener;
import com.valdanor.pinduoduo.arch.config.TripleCallback;

class ExpListenerAdapter implements TripleCallback {

    ConfigChangeListener listener;

    public ExpListenerAdapter(ConfigChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(String s, String s1, String s2) {
        listener.onConfigChanged(s, s1, s2);
    }
}
