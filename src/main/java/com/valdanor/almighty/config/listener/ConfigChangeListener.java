package com.valdanor.almighty.config.listener;

/**
 * Hears the new value of the experiment key it was added for with addChangeListener.
 */
public interface ConfigChangeListener {
    void onChange(String key, boolean value);
}
