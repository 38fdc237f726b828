/*
 * A type with no methods that AlmightyConfigSystem.addConfigWatcher registers for one config key.
 */
package com.valdanor.almighty.config.listener;

public interface ConfigWatcher {
}
