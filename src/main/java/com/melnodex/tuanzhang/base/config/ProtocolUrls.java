/*
 * Supplies three agreement page URLs from remote configuration, each under its own key with a
 * built-in fallback address. The ConfigManager instance is taken once when the class loads, and
 * each call asks it for the value again.
 */
package com.melnodex.tuanzhang.base.config;

import com.valdanor.config.ConfigManager;

public class ProtocolUrls {

  private static ConfigManager config = ConfigManager.getInstance();

  public static String getApplicableProtocolUrl() {
    return config.getConfiguration(
        "base.user_protocol_applicable",
        "https://agreements.example/service_agreement.html");
  }

  public static String getPromoterProtocolUrl() {
    return config.getConfiguration(
        "base.user_protocol_promoter",
        "https://static.example/protocol/promoter/index.html");
  }

  public static String getPrivacyProtocolUrl() {
    return config.getConfiguration(
        "base.user_protocol_private",
        "https://static.example/protocol/privacy/index.html");
  }
}
