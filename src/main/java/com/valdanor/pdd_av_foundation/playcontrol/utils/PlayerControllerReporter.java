/*
 * Collects float, string and long parameters for one playback session and sends them to the
 * tracker. report() sends them once per session, and reset() clears everything and allows the next
 * report. The play_scenario value picks the event id for both reportEvent and report; scenarios 1
 * and 3 go to the alternative ids. The long map is never sent: it only decides the video_will_play
 * flag.
 */
package com.valdanor.pdd_av_foundation.playcontrol.utils;

import android.text.TextUtils;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.services.TrackerToolShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.HashMap;

public class PlayerControllerReporter {

    /**
     * When this switch is on, collectPlayInfo skips the playing URL.
     */
    public static final boolean reportUrlFixEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_report_url_fix_0646", false);
    private final String logTag = "" + hashCode();
    private final HashMap<String, String> stringParams = new HashMap<>();
    private final HashMap<String, Float> floatParams = new HashMap<>();
    private final HashMap<String, Long> longParams = new HashMap<>();

    /**
     * Blocks repeated sends until reset() runs; reportEvent ignores this flag.
     */
    private boolean reported = false;

    public void reportEvent(int event) {
        // The event value stays in the shared float map, so a later report() sends the last event
        // put here.
        putFloat("event", event);
        // A missing play_scenario reads as -1, which counts as a normal scenario.
        int scenario = (int) getFloat("play_scenario");
        if (isNormalScenario(scenario)) {
            TrackerToolShell.getInstance().trackEvent(10336, stringParams, floatParams);
            return;
        }
        TrackerToolShell.getInstance().trackCounter(70036, stringParams, floatParams);
    }

    private boolean isNormalScenario(int scenario) {
        return scenario != 1 && scenario != 3;
    }

    public void putFloat(String key, float value) {
        if (!TextUtils.isEmpty(key)) {
            floatParams.put(key, value);
        }
    }

    public void addFloat(String key, Float value) {
        if (!TextUtils.isEmpty(key)) {
            if(floatParams.containsKey(key)){
                Float orgVal = floatParams.get(key);
                // Repeated calls add up; for example, 3.0 and then 2.5 under the same key store
                // 5.5.
                floatParams.put(key,orgVal+value);
            }else {
                floatParams.put(key, value);
            }
        }
    }

    public float getFloat(String key) {
        if (floatParams.containsKey(key)) {
            Float value = floatParams.get(key);
            if (value != null) {
                return value;
            }
        }
        // Both a missing key and a null value give -1, the same result as a stored -1.
        return -1;
    }

    public boolean hasFloat(String key) {
        return floatParams.containsKey(key);
    }

    public void putString(String key, String value) {
        // Null or empty values are dropped, so a missing playing URL leaves no entry.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            stringParams.put(key, value);
        }
    }

    public void putLong(String key, Long value) {
        if (!TextUtils.isEmpty(key)) {
            longParams.put(key, value);
        }
    }

    public void collectPlayInfo(InnerPlayController player) {
        // A duration of -1 is skipped; other values are added to the running total, so calling
        // this twice counts both durations.
        float value = player.getReporter().getPlayingDuration();
        if (value != -1) {
            addFloat("playing_duration", value);
        }
        final Object dataSource = player.getProperty(1057).getObject("object_get_playmodel");
        if (dataSource instanceof PlayInfo) {
            PlayInfo playModel = (PlayInfo) dataSource;
            putString("business_id", playModel.getBusinessId());
            putString("sub_business_id", playModel.getSubBusinessId());
        }
        if (!reportUrlFixEnabled) {
            String playingUrl = player.getCurrentBitStream() == null ? null : player.getCurrentBitStream().getPlayUrl();
            putString("playing_url", playingUrl);
        }
    }

    public void report() {
        if (reported) {
            return;
        }
        // video_will_play is set only when both stat_prepare and stat_start have been put.
        if (longParams.containsKey("stat_prepare")
                && longParams.containsKey("stat_start")) {
            floatParams.put("video_will_play", 1f);
        }
        PlayerLogger.i(PlayerControllerReporter.class.getSimpleName(), logTag, "playcontroller float report map is: " + floatParams);
        PlayerLogger.i(PlayerControllerReporter.class.getSimpleName(), logTag, "playcontroller string report map is: " + stringParams);
        int scenario = (int) getFloat("play_scenario");
        long eventId = isNormalScenario(scenario) ? 90554 : 90553;
        TrackerToolShell.getInstance().trackCounter(eventId, stringParams, floatParams);
        reported = true;
    }

    public void reset() {
        PlayerLogger.i(PlayerControllerReporter.class.getSimpleName(), logTag, "reset");
        floatParams.clear();
        stringParams.clear();
        longParams.clear();
        // Clears all three maps and the sent flag, so the next session starts empty.
        reported = false;
    }


}
