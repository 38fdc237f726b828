/*
 * Callback that receives a group, key and value; ConfigService.registerListener takes one per
 * group.
 */
package com.valdanor.config;

public interface ConfigChangeListener {

  void onConfigChanged(String group, String key, String value);

}
