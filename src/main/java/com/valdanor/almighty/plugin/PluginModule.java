/*
 * Marker interface for plugin modules; it adds nothing to AlmightyModule's contract.
 */
package com.valdanor.almighty.plugin;

import com.valdanor.almighty.platform.AlmightyModule;

public interface PluginModule extends AlmightyModule {
}
