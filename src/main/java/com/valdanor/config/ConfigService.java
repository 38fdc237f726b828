package com.valdanor.config;

public interface ConfigService {

  /**
   * Without a delegate, ConfigManager returns defaultValue.
   */
  String getConfiguration(String key, String defaultValue);

  boolean registerListener(String group, ConfigChangeListener listener);

}
