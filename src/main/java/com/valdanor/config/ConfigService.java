package com.valdanor.config;

public interface ConfigService {

  /**
   * Without a delegate, ConfigManager returns key itself, so callers get their second argument
   * back.
   */
  String getConfiguration(String group, String key);

  boolean registerListener(String group, ConfigChangeListener listener);

}
