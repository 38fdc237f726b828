/*
 * Flags a session as used after release when an event with one of three codes arrives while the
 * session reports it is releasing; once set, the flag is never cleared.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.session;

import android.os.Bundle;

import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.lang.ref.WeakReference;

public class PlayerStateChecker {
  private String logTag = "" + hashCode();
  private boolean useAfterRelease = false;
  /**
   * Weak so the checker does not keep its session alive; after collection onEvent does nothing.
   */
  private WeakReference<PlayerSession> player;

  public PlayerStateChecker(PlayerSession player) {
    this.player = new WeakReference<>(player);
  }

  public void onEvent(int what, Bundle params) {
    PlayerSession playerSession = player.get();
    if (playerSession != null) {
      boolean isReleasing = playerSession.getStateParams(103).getBoolean("bool_has_releasing");
      if (isReleasing
          && (what == -99118
          || what == -99004
          || what == -99007)) {
        PlayerLogger.i("PlayerStateChecker", logTag, "useAfterRelease: true");
        useAfterRelease = true;
      }
    }
  }

  public boolean isUseAfterRelease() {
    return useAfterRelease;
  }
}
