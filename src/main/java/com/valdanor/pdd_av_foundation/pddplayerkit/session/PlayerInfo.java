/*
 * Mutable holder for player type (default 1), primary and backup URLs, and extra text.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.session;

public class PlayerInfo {
  public int type = 1;

  public String primaryUrl;

  public String backupUrl;

  public String extra;
}
