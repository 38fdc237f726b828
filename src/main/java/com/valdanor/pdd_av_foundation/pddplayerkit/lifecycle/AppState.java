/*
 * Exposes app lifecycle flags and timestamps, kept in static volatile fields, through one shared
 * instance created lazily by the holder idiom.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.lifecycle;

public class AppState {
  private static volatile boolean background = false;
  private static volatile long pauseTime = 0;
  private static volatile long stopTime = 0;
  private static volatile long resumeTime = 0;

  public static AppState getInstance() {
    return Holder.instance;
  }

  public long getPauseTime() {
    return pauseTime;
  }

  public long getStopTime() {
    return stopTime;
  }

  public boolean isBackground() {
    return background;
  }


  /**
   * Class loading defers creating the instance until getInstance first runs.
   */
  private static class Holder {
    private static final AppState instance = new AppState();
  }
}
