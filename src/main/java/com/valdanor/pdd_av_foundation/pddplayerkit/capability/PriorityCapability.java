/*
 * A plugin that reports an integer priority through getPriority.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.capability;

import com.valdanor.pdd_av_foundation.pddplayerkit.plugin.Plugin;

public interface PriorityCapability extends Plugin {
    int getPriority();
}
