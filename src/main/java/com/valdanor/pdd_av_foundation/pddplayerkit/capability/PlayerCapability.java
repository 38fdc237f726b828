package com.valdanor.pdd_av_foundation.pddplayerkit.capability;

import com.valdanor.pdd_av_foundation.pddplayerkit.plugin.Plugin;

/**
 * Type accepted by CapabilityManager.register; it adds nothing to Plugin.
 */
public interface PlayerCapability extends Plugin {

}
