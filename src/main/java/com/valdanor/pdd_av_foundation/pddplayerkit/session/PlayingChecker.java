/*
 * Periodically scans registered player sessions and reports abnormal counts to a tracker: too many
 * playing at once, sessions playing, paused or stopped too long, sessions used after release, and
 * prepared sessions whose render views are hidden or that never displayed a frame. Sessions are
 * weak keys of playerRecords, and each record keeps play, pause and stop timestamps plus an active
 * flag updated by onPlayStart, onPause, onStop and onActive. addPlayer starts scanning when the
 * first session joins, a pass reschedules itself on the main handler every checkInterval while
 * records remain, and removePlayer flushes and marks the checker stopped once the map empties.
 * Invisible and blank-screen candidates found in a pass are rechecked after a short delay before
 * they count. Scans and record updates take one ReentrantLock, and thresholds start from defaults
 * that a JSON experiment setting can override when the singleton is created.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.session;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.pddplayerkit.capability.StateObservable;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.PerfMonitorService;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;
import com.valdanor.pdd_av_foundation.services.TrackerToolShell;
import com.valdanor.pdd_av_fundation.pddplayer.property.PlayerProperties;
import com.valdanor.pdd_av_fundation.pddplayer.render3.VideoRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.render4.GLRenderView;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class PlayingChecker implements PerfMonitorService.PerfCallback {

  private static final String TAG = "MultiPlayingChecker";
  /**
   * Read once when the class loads; the empty fallback leaves every threshold below at its
   * default.
   */
  private static final String abnormalCheckSetting =
      ExpConfigShell.getInstance()
          .getStringWithFallback("player_base.abnormal_check_parameter_setting", "");
  /**
   * Time values below are milliseconds, compared with System.currentTimeMillis differences or used
   * as handler delays; the max counts are compared with >=; getInstance may overwrite all of them
   * from the JSON setting.
   */
  static private int checkInBackgroundTime = 300000;
  static private int checkInterval = 30000;
  static private int blankScreenCheckDelay = 5000;
  static private int invisibleCheckDelay = 5000;
  static private int maxPlayingTime = 30000;
  static private int maxPauseTime = 30000;
  /**
   * Used as a duration: elapsed milliseconds since the recorded stop time are compared against it.
   */
  static private int maxStopCheckTimes = 30000;
  static private int maxPlayingCount = 3;
  static private int maxContinuousPlayingCount = 2;
  static private int maxContinuousPauseCount = 2;
  static private int maxContinuousStopCount = 2;
  static private int maxContinuousInvisibleCount = 1;
  static private int maxContinuousBlankScreenCount = 1;
  private final static AtomicBoolean stopped = new AtomicBoolean(false);
  private static volatile PlayingChecker instance;
  /**
   * Values gathered for the current report; flushReport sends and then clears them.
   */
  private final HashMap<String, String> stringReportMap = new HashMap<>();
  private final HashMap<String, Float> floatReportMap = new HashMap<>();
  /**
   * Copies of the last flushed maps, used to skip sending a report identical to the previous one.
   */
  private final HashMap<String, String> lastStringReportMap = new HashMap<>();
  private final HashMap<String, Float> lastFloatReportMap = new HashMap<>();
  // number of all players
  private int totalPlayerCount = 0;
  // number of playing players
  private int playingCount = 0;
  // number of playing players for over maxPlayingTime
  private int continuousPlayingCount = 0;

  private int continuousInvisibleCount = 0;
  // number of paused players for over maxPauseTime
  private int pausedCount = 0;
  // number of stopped players for over maxStopCheckTimes
  private int stoppedCount = 0;
  // number of blank screen players
  private int blankScreenCount = 0;
  // number of players used after release
  private int useAfterReleaseCount = 0;
  /**
   * Per-pass session lists cleared by resetCounters, except invisiblePlayers and
   * blankScreenPlayers, which persist across passes and rely on contains checks to avoid
   * duplicates.
   */
  private final List<WeakReference<PlayerSession>> playingPlayers = new ArrayList<>();
  private final List<WeakReference<PlayerSession>> continuousPlayingPlayers = new ArrayList<>();
  private final List<WeakReference<PlayerSession>> continuousInvisiblePlayers = new ArrayList<>();
  private final List<WeakReference<PlayerSession>> continuousBlankScreenPlayers = new ArrayList<>();
  private final List<WeakReference<PlayerSession>> continuousPausedPlayers = new ArrayList<>();
  private final List<WeakReference<PlayerSession>> continuousStopPlayers = new ArrayList<>();
  private final List<WeakReference<PlayerSession>> invisiblePlayers = new ArrayList<>();
  private final List<WeakReference<PlayerSession>> blankScreenPlayers = new ArrayList<>();
  /**
   * Keys are the callers' WeakReference objects, which compare by identity, so every call for one
   * session must pass the same reference instance or a second record is created.
   */
  private final Map<WeakReference<PlayerSession>, PlayerRecord> playerRecords = new HashMap<>();
  /**
   * Reentrant because scheduledCheckRunnable holds it while calling checkRunnable.run, which locks
   * again.
   */
  private final ReentrantLock lock = new ReentrantLock();
  // True while a delayed scan is pending on the main handler; guarded by lock.
  private boolean checkScheduled = false;
  /**
   * One scan pass: classifies every live session by its state params and record timestamps, drops
   * collected sessions, reports counts over threshold, queues delayed visibility rechecks and
   * schedules the next pass.
   */
  private final Runnable checkRunnable =
      new Runnable() {

        @Override
        public void run() {
          try {
            lock.lock();
            // Counters and per-pass lists start from zero so counts are not carried over between
            // passes.
            resetCounters();
            // Collects use-after-release sessions for the biz info string.
            List<WeakReference<PlayerSession>> check = new ArrayList<>();
            Iterator<WeakReference<PlayerSession>> it = playerRecords.keySet().iterator();
            while (it.hasNext()) {
              WeakReference<PlayerSession> w = it.next();
              PlayerSession player = w.get();
              PlayerRecord record = playerRecords.get(w);

              if (record == null) {
                continue;
              }
              if (player != null) {
                totalPlayerCount++;
                if (player.getStateParams(102).getBoolean("bool_is_playing")) {
                  playingCount++;
                  playingPlayers.add(w);
                  // A record made by addPlayer without onPlayStart has playStartTime 0, so elapsed
                  // time is huge and the session counts at once; with the default 30000 ms, a
                  // session started 45000 ms ago counts and one started 10000 ms ago does not.
                  if ((System.currentTimeMillis() - record.getPlayStartTime()) > maxPlayingTime) {
                    PlayerLogger.e(TAG, "", "playingPlayer@" + player.hashCode());
                    continuousPlayingCount++;
                    continuousPlayingPlayers.add(w);
                  }

                  boolean prepare =
                      player.getStateParams(103).getBoolean("bool_has_prepared");
                  boolean outRoomNoPermission =
                      player.getStateParams(114).getBoolean("bool_out_room_no_permission");

                  // Visibility is checked only when the perf monitor is not paused, the session
                  // has prepared and the out_room_no_permission flag is unset; candidates are only
                  // queued here and confirmed later.
                  if (!PerfMonitorShell.getInstance().isPaused()
                      && prepare
                      && !outRoomNoPermission) {
                    if (isInvisiblePlayer(w) && !invisiblePlayers.contains(w)) {
                      invisiblePlayers.add(w);
                    }

                    if (isBlankScreenPlayer(w) && !blankScreenPlayers.contains(w)) {
                      blankScreenPlayers.add(w);
                    }
                  }
                } else {
                  // Pause and stop are checked independently, so one session can add to both
                  // counts.
                  if (player.getStateParams(103).getBoolean("bool_is_pause")) {

                    PlayerLogger.e(TAG, "", "pausePlayer@" + player.hashCode());

                    // Paused longer than maxPauseTime; a pause time still at 0 makes elapsed time
                    // huge, so the session counts.
                    if (System.currentTimeMillis() - record.getPauseTime() > maxPauseTime) {
                      pausedCount++;
                      continuousPausedPlayers.add(w);
                    }
                  }

                  if (player.getStateParams(103).getBoolean("bool_is_stop")) {
                    PlayerLogger.e(TAG, "", "stopPlayer@" + player.hashCode());
                    if (System.currentTimeMillis() - record.getStopTime() > maxStopCheckTimes) {
                      stoppedCount++;
                      continuousStopPlayers.add(w);
                    }
                  }
                }

                // Checked for every live session, playing or not.
                if (player.getStateParams(105).getBoolean("bool_use_after_release")) {
                  useAfterReleaseCount++;
                  check.add(w);
                  PlayerLogger.e(TAG, "", "useAfterReleasePlayer@" + player.hashCode());
                }
              } else {
                // the player has been garbage collected
                it.remove();
              }
            }
            // check if the number of playing players is over the maximum
            reportIfExceeded(playingCount, maxPlayingCount, "playing", playingPlayers);
            reportIfExceeded(
                continuousPlayingCount,
                maxContinuousPlayingCount,
                "continuous_playing",
                continuousPlayingPlayers);
            // pausedCount and stoppedCount only include sessions past their time limits, so they
            // are compared with the continuous thresholds.
            reportIfExceeded(pausedCount, maxContinuousPauseCount, "continuous_paused",
                    continuousPausedPlayers);
            reportIfExceeded(
                stoppedCount,
                maxContinuousStopCount,
                "continuous_stop",
                continuousStopPlayers);

            // Use after release bypasses reportIfExceeded and is reported whenever at least one
            // session has it.
            if (useAfterReleaseCount > 0) {
              String bizInfo = buildBizInfo(check);
              floatReportMap.put("release_count", (float) useAfterReleaseCount);
              stringReportMap.put("release_biz_info", bizInfo);
            }
            // Sends the gathered values if they differ from the last flush, then clears them.
            flushReport();

            // Candidates are confirmed after invisibleCheckDelay, 5000 ms by default, so views
            // hidden only briefly drop out.
            if (!invisiblePlayers.isEmpty()) {
              ThreadPoolManager.getInstance()
                  .postMainHandlerTaskDelayed(
                      ThreadBiz.AVSDK,
                      "MultiPlayingChecker#invisibleCheck",
                      new Runnable() {

                        @Override
                        public void run() {
                          // resetCounters leaves invisiblePlayers and blankScreenPlayers intact,
                          // so the recheck still sees this pass's candidates.
                          resetCounters();
                          checkDelayedPlayers("invisible");
                        }
                      },
                      invisibleCheckDelay);
            }

            if (!blankScreenPlayers.isEmpty()) {
              ThreadPoolManager.getInstance()
                  .postMainHandlerTaskDelayed(
                      ThreadBiz.AVSDK,
                      "MultiPlayingChecker#blankScreenCheck",
                      new Runnable() {
                        @Override
                        public void run() {
                          resetCounters();
                          checkDelayedPlayers("blank_screen");
                        }
                      },
                      blankScreenCheckDelay);
            }
            // The next pass is scheduled only while records remain, so scanning lapses once every
            // session is removed or collected.
            if (!playerRecords.isEmpty()) {
              scheduleCheck();
            }
          } finally {
            lock.unlock();
          }
        }
      };
  /**
   * Cancels the pending scan and marks the checker stopped.
   */
  private final Runnable stopCheckRunnable =
      new Runnable() {
        public void run() {
          ThreadPoolManager.getInstance().removeMainTask(checkRunnable);
          stopped.set(true);
        }
      };

  /**
   * Posts one delayed scan unless one is already pending. Called with lock held.
   */
  private void scheduleCheck() {
    // The flag keeps addPlayer and checkRunnable from queuing two pending passes at once.
    if (!checkScheduled) {
      checkScheduled = true;
      ThreadPoolManager.getInstance()
          .postMainHandlerTaskDelayed(
              ThreadBiz.AVSDK,
              "MultiPlayingChecker#checkMultiPlayerIns",
              scheduledCheckRunnable,
              checkInterval);
    }
  }

  /**
   * Delayed scan entry; clears the pending flag before running one scan pass.
   */
  private final Runnable scheduledCheckRunnable =
      new Runnable() {
        @Override
        public void run() {
          try {
            lock.lock();
            // Cleared before the pass so the scheduleCheck call at its end can queue the next one;
            // left true, scanning would stop.
            checkScheduled = false;
            checkRunnable.run();
          } finally {
            lock.unlock();
          }
        }
      };

  /**
   * Rechecks queued invisible or blank-screen candidates that are still playing and prepared, and
   * records the ones that still qualify.
   */
  private void checkDelayedPlayers(String checkType) {
    // An unrecognised type leaves this list empty, so no session is rechecked.
    List<WeakReference<PlayerSession>> originPlayers = new ArrayList<>();
    if (checkType.equals("invisible")) {
      originPlayers = invisiblePlayers;
    } else if (checkType.equals("blank_screen")) {
      originPlayers = blankScreenPlayers;
    }

    for (WeakReference<PlayerSession> w : originPlayers) {
      PlayerSession player = w.get();
      PlayerRecord record = playerRecords.get(w);
      if (player != null && record != null) {
        boolean playing = player.getStateParams(102).getBoolean("bool_is_playing");
        boolean prepare = player.getStateParams(103).getBoolean("bool_has_prepared");
        if (playing && prepare) {
          // Skips sessions paused since their last start: playStart 1000 with pause 2000 is
          // skipped, playStart 3000 with pause 2000 is checked.
          if (record.getPauseTime() != 0 && record.getPlayStartTime() <= record.getPauseTime()) {
            continue;
          }

          if (checkType.equals("invisible")) {
            if (isInvisiblePlayer(w)) {
              // With a StateObservable the session is recorded only when its listener later
              // reports it cannot play; otherwise it is recorded now.
              Object object = player.getStateParams(117).getObject("obj_invisible_check");
              if (object instanceof StateObservable) {
                StateObservable stateObservable = (StateObservable) object;
                if (stateObservable != null) {
                  stateObservable.setStateListener(
                      new StateObservable.StateListener() {
                        @Override
                        public void onStateChanged(boolean c) {
                          PlayerLogger.i(TAG, "", "invisible player canPlay:" + c);
                          if (!c) recordInvisiblePlayer(w);
                        }
                      }
                  );
                }
              } else {
                recordInvisiblePlayer(w);
              }
            }
          } else if (checkType.equals("blank_screen")) {
            if (isBlankScreenPlayer(w)) {
              continuousBlankScreenPlayers.add(w);
              blankScreenCount++;
            }
          }
        }
      }
    }
    // Blank screen is reported once after the loop, while invisible sessions are reported one by
    // one in recordInvisiblePlayer because the listener may fire later.
    reportIfExceeded(
        blankScreenCount,
        maxContinuousBlankScreenCount,
        "continuous_blank_screen",
        continuousBlankScreenPlayers);
  }

  /**
   * Adds one invisible session and reports once the count reaches maxContinuousInvisibleCount, 1
   * by default; the values wait in the report maps until the next flushReport.
   */
  private void recordInvisiblePlayer(WeakReference<PlayerSession> w) {
    continuousInvisiblePlayers.add(w);
    reportIfExceeded(
        ++continuousInvisibleCount,
        maxContinuousInvisibleCount,
        "continuous_invisible",
        continuousInvisiblePlayers);
  }

  /**
   * Leaves invisiblePlayers, blankScreenPlayers and the report maps untouched.
   */
  private void resetCounters() {
    this.totalPlayerCount = 0;
    this.playingCount = 0;
    this.continuousPlayingCount = 0;
    this.continuousInvisibleCount = 0;
    this.pausedCount = 0;
    this.stoppedCount = 0;
    this.blankScreenCount = 0;
    this.useAfterReleaseCount = 0;
    this.playingPlayers.clear();
    this.continuousPlayingPlayers.clear();
    this.continuousInvisiblePlayers.clear();
    this.continuousPausedPlayers.clear();
    this.continuousStopPlayers.clear();
    this.continuousBlankScreenPlayers.clear();
  }

  /**
   * True only when both renderers are missing or not shown; for example a shown renderView with a
   * null V2 gives v = 1, so the session counts as visible.
   */
  private boolean isInvisiblePlayer(WeakReference<PlayerSession> w) {
    PlayerSession player = w.get();
    if (player == null) {
      return false;
    }

    PlayerRecord record = playerRecords.get(w);
    // An inactive record, set by onPause, means never invisible; a missing record does not stop
    // the check.
    if (record != null && !record.isActive()) {
      return false;
    }

    VideoRenderer renderView = player.getRenderView();
    GLRenderView renderViewV2 = player.getRenderViewV2();
    boolean vis = false;
    int v = 0;

    if (renderView == null || renderView.getView() == null || !renderView.getView().isShown()) {
      v++;
    }

    if (renderViewV2 == null || renderViewV2.getView() == null || !renderViewV2.getView().isShown()) {
      v++;
    }
    if (v == 2) {
      vis = true;
      PlayerLogger.e(TAG, "", "invisiblePlayer@" + player.hashCode());
    }
    return vis;
  }

  /**
   * Blank means no video frame has been displayed yet.
   */
  private boolean isBlankScreenPlayer(WeakReference<PlayerSession> w) {
    PlayerSession player = w.get();
    if (player == null) {
      return false;
    }
    boolean blank = false;
    boolean firstFrameStart =
        player.getStateParams(104).getBoolean("bool_has_video_displayed");
    if (!firstFrameStart) {
      blank = true;
      PlayerLogger.e(TAG, "", "blankScreenPlayer@" + player.hashCode());
    }

    return blank;
  }

  /**
   * Records count and biz info under keys built from target once count reaches maxCount: target
   * playing with count 3 and max 3 puts playing_count = 3 and playing_biz_info.
   */
  private void reportIfExceeded(
      int count, int maxCount, String target, List<WeakReference<PlayerSession>> targetId) {
    if (count >= maxCount) {
      String bizInfo = buildBizInfo(targetId);
      String countStr = target + "_count";
      String bizStr = target + "_biz_info";

      floatReportMap.put(countStr, (float) count);
      stringReportMap.put(bizStr, bizInfo);
    }
  }

  private void flushReport() {
    // Taken before total_player_count is added, so a pass that found nothing else to report sends
    // nothing.
    boolean empty = floatReportMap.isEmpty() && stringReportMap.isEmpty();
    if (totalPlayerCount > 0) {
      floatReportMap.put("total_player_count", (float) totalPlayerCount);
    }

    // Unchanged values are not resent; the last maps are updated on every flush, so a report goes
    // out again only after it differs from the one before.
    boolean diff =
        !floatReportMap.equals(lastFloatReportMap) || !stringReportMap.equals(lastStringReportMap);
    if (!empty && diff) {
      PlayerLogger.i(TAG, "", "float report map is " + floatReportMap);
      PlayerLogger.i(TAG, "", "string report map is " + stringReportMap);
      TrackerToolShell.getInstance()
          .trackCounter(90813L, stringReportMap, floatReportMap);
    }
    lastStringReportMap.clear();
    lastStringReportMap.putAll(stringReportMap);

    lastFloatReportMap.clear();
    lastFloatReportMap.putAll(floatReportMap);

    stringReportMap.clear();
    floatReportMap.clear();
  }

  /**
   * Double-checked locking on the volatile instance creates the singleton once, registers it as a
   * perf callback and applies any JSON overrides.
   */
  public static PlayingChecker getInstance() {
    if (instance == null) {
      synchronized (PlayingChecker.class) {
        if (instance == null) {
          instance = new PlayingChecker();
          PerfMonitorShell.getInstance().addCallback(instance);

          String setting = abnormalCheckSetting;
          if (!TextUtils.isEmpty(setting)) {
            try {
              // Only this constructor can throw here, since optInt returns the given default for
              // missing or non-integer keys; a malformed setting leaves every default in place.
              JSONObject config = new JSONObject(setting);
              checkInBackgroundTime = config.optInt("check_in_background_time", checkInBackgroundTime);
              checkInterval = config.optInt("player_abnormal_check_interval", checkInterval);
              blankScreenCheckDelay = config.optInt("blank_screen_check_delay", blankScreenCheckDelay);
              invisibleCheckDelay = config.optInt("invisible_check_delay", invisibleCheckDelay);
              maxPlayingTime = config.optInt("max_playing_time", maxPlayingTime);
              maxPauseTime = config.optInt("max_pause_time", maxPauseTime);
              maxStopCheckTimes = config.optInt("max_stop_check_times", maxStopCheckTimes);
              maxContinuousPlayingCount = config.optInt("max_continuous_playing_count", maxContinuousPlayingCount);
              maxContinuousPauseCount = config.optInt("max_continuous_pause_count", maxContinuousPauseCount);
              maxContinuousStopCount = config.optInt("max_continuous_stop_count", maxContinuousStopCount);
              maxContinuousInvisibleCount = config.optInt("max_continuous_invisible_count", maxContinuousInvisibleCount);
              maxContinuousBlankScreenCount = config.optInt("max_continuous_blank_screen_count", maxContinuousBlankScreenCount);
              maxPlayingCount = config.optInt("max_playing_count", maxPlayingCount);

            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
    return instance;
  }

  /**
   * Registers a session; the first one starts scanning, and a session already present keeps its
   * record. A new record has zero timestamps and is inactive.
   */
  public void addPlayer(WeakReference<PlayerSession> w) {
    try {
      lock.lock();
      if (playerRecords.isEmpty()) {
        PlayerLogger.i(TAG, "", "begin to check");
        scheduleCheck();
        stopped.set(false);
      }
      if (playerRecords.get(w) == null) {
        PlayerRecord record = new PlayerRecord();
        playerRecords.put(w, record);
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Drops a session; when none remain it flushes pending values, removes checkRunnable from the
   * main handler and marks the checker stopped.
   */
  public void removePlayer(WeakReference<PlayerSession> w) {
    try {
      lock.lock();

      if (playerRecords.get(w) != null) {
        playerRecords.remove(w);
      }
      if (playerRecords.isEmpty()) {
        flushReport();
        ThreadPoolManager.getInstance().removeMainTask(checkRunnable);
        stopped.set(true);
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Counts sessions by bizId.subBizId, with .liveScene appended when nonzero, skipping sessions
   * missing either id; two sessions a.b with scene 0 and one with scene 5 give a.b=2|a.b.5=1| in
   * HashMap order.
   */
  private String buildBizInfo(List<WeakReference<PlayerSession>> targetId) {
    StringBuilder bizInfo = new StringBuilder();
    Map<String, Integer> bizMap = new HashMap<>();
    for (WeakReference<PlayerSession> w : targetId) {
      PlayerSession player = w.get();
      if (player == null) {
        continue;
      }

      PlayerProperties fetcher = player.getStateParams(101);
      String bizId = fetcher.getString("str_biz_id");
      String subBizId = fetcher.getString("str_sub_biz_id");
      int liveScene = player.getStateParams(115).getInt("int32_real_live_scene");

      if (!TextUtils.isEmpty(bizId) && !TextUtils.isEmpty(subBizId)) {
        String bizID = bizId + "." + subBizId;
        if (liveScene != 0) {
          bizID = bizID + "." + liveScene;
        }

        if (bizMap.containsKey(bizID)) {
          Integer count = bizMap.get(bizID);
          if (count != null) {
            bizMap.put(bizID, count + 1);
          }
        } else {
          bizMap.put(bizID, 1);
        }
      }
    }

    for (Map.Entry<String, Integer> entry : bizMap.entrySet()) {
      bizInfo.append(entry.getKey()).append('=').append(entry.getValue()).append('|');
    }

    return bizInfo.toString();
  }

  /**
   * Records the start time, creating a record if the session was never added, so events before
   * addPlayer still register it.
   */
  public void onPlayStart(WeakReference<PlayerSession> w) {
    lock.lock();
    PlayerRecord record = playerRecords.get(w);
    long now = System.currentTimeMillis();
    if (record == null) {
      record = new PlayerRecord();
      record.setPlayStartTime(now);
      playerRecords.put(w, record);
    } else {
      record.setPlayStartTime(now);
    }
    lock.unlock();
  }

  /**
   * Also marks the record inactive, which keeps isInvisiblePlayer false until onActive.
   */
  public void onPause(WeakReference<PlayerSession> w) {
    lock.lock();
    PlayerRecord record = playerRecords.get(w);
    long now = System.currentTimeMillis();
    if (record == null) {
      record = new PlayerRecord();
      record.setPauseTime(now);
      record.setActive(false);
      playerRecords.put(w, record);
    } else {
      record.setPauseTime(now);
      record.setActive(false);
    }
    lock.unlock();
  }

  /**
   * Unlike onPause, leaves the active flag unchanged.
   */
  public void onStop(WeakReference<PlayerSession> w) {
    lock.lock();
    PlayerRecord record = playerRecords.get(w);
    long now = System.currentTimeMillis();
    if (record == null) {
      record = new PlayerRecord();
      record.setStopTime(now);
      playerRecords.put(w, record);
    } else {
      record.setStopTime(now);
    }
    lock.unlock();
  }

  /**
   * Marks the record active, making the session eligible for the invisible check again.
   */
  public void onActive(WeakReference<PlayerSession> w) {
    lock.lock();
    PlayerRecord record = playerRecords.get(w);
    if (record == null) {
      record = new PlayerRecord();
      record.setActive(true);
      playerRecords.put(w, record);
    } else {
      record.setActive(true);
    }
    lock.unlock();
  }

  /**
   * Per-session timestamps in System.currentTimeMillis milliseconds, 0 until first set, plus the
   * active flag; the on* methods set them under lock.
   */
  public static class PlayerRecord {
    private long playStartTime;
    private long stopTime;
    private long pauseTime;

    private boolean active;

    public long getPlayStartTime() {
      return playStartTime;
    }

    public void setPlayStartTime(long playStartTime) {
      this.playStartTime = playStartTime;
    }

    public void setPauseTime(long pauseTime) {
      this.pauseTime = pauseTime;
    }

    public long getPauseTime() {
      return pauseTime;
    }

    public void setStopTime(long stopTime) {
      this.stopTime = stopTime;
    }

    public long getStopTime() {
      return stopTime;
    }

    public void setActive(boolean active) {
      this.active = active;
    }

    public boolean isActive() {
      return active;
    }
  }
}
