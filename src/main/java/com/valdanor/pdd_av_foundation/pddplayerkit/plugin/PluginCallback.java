package com.valdanor.pdd_av_foundation.pddplayerkit.plugin;

/**
 * PluginCallback
 */
public interface PluginCallback {
}
