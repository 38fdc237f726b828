package com.valdanor.almighty.config.listener;

/**
 * Declares no methods; addChangeListener accepts it per config key.
 */
public interface ConfigChangeListener {
}
