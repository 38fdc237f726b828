/*
 * Turns player events into tracker reports. reportEvent copies a fixed set of shared string and
 * metric fields into fresh maps, adds values for the specific event and per-instance counters,
 * then passes them to sendEvent. sendEvent stamps the event code and a sequence number and chooses
 * the tracker call from the play scenario. Stall reports build running averages across calls until
 * event 10 or 11 clears them. fillAverages adds those averages to maps built elsewhere.
 */
package com.valdanor.pdd_av_fundation.pddplayer.f;

import com.valdanor.pdd_av_foundation.services.TrackerToolShell;
import com.valdanor.pdd_av_fundation.pddplayer.f.ReportHelper.ReportKeys;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.HashMap;

public class EventReporter extends ReporterBase {
    /**
     * The hash code tells instances apart in log lines.
     */
    private String logTag = "" + hashCode();

    /**
     * Counts stalls recorded since the last reset; it is both the per-stall report index and the
     * sample count for the running averages.
     */
    private int stallIndex;
    private int seekBufferingIndex;
    private int accurateSeekIndex;
    /**
     * Cumulative stall total seen at the last recorded stall, used to turn the cumulative
     * old_stall_duration into a per-stall delta.
     */
    private float lastStallDuration;
    private long playingDuration;
    private long avgStallDuration;
    private long avgPlayingDuration;
    private long curBtr;
    private long nxtBtr;

    /**
     * True only when play_scenario is present and is neither 1 nor 3; a missing value counts as
     * the normal scenario.
     */
    private boolean isAbnormalScenario(HashMap<String, Float> fields) {
        Float scenario = fields.get(ReportKeys.KEY_PLAY_SCENARIO);
        return scenario != null
                && scenario != 1.0F
                && scenario != 3.0F;
    }

    public void reportEvent(int event, HashMap<String, String> stringFields,
                            HashMap<String, Float> metricFields, HashMap<String, Long> times) {
        // Fresh maps hold only the copied keys plus the ones added for this event; keys missing
        // from the caller's maps are still copied, with null values.
        HashMap<String, String> stringParams = new HashMap<>();
        HashMap<String, Float> metricParams = new HashMap<>();
        ReportKeys.copyStringFields(stringFields, stringParams);
        ReportKeys.copyMetricFields(metricFields, metricParams);

        switch (event) {
            case 4:
                recordStall(metricParams, metricFields, times);
                break;
            case 10:
                metricParams.put("error_code", metricFields.get("error_code"));
                stringParams.put("error_code_str", stringFields.get("error_code_str"));
                // an error also reports the stall summary and resets the counters
            case 11:
                metricParams.put("stall_duration", metricFields.get("stall_duration"));
                metricParams.put("slow_play_duration", metricFields.get("slow_play_duration"));
                metricParams.put("fast_play_duration", metricFields.get("fast_play_duration"));
                metricParams.put("abnormal_total_stall_duration", metricFields.get("abnormal_total_stall_duration"));
                // Clearing the counters makes the next stall start new averages at index 0, and
                // fillAverages adds nothing until a stall is recorded again.
                stallIndex = 0;
                lastStallDuration = 0;
                playingDuration = 0;
                avgStallDuration = 0;
                avgPlayingDuration = 0;
                accurateSeekIndex = 0;
                seekBufferingIndex = 0;
                break;
            case 3:
                // Reports how many stalls have been recorded so far without resetting the count.
                metricParams.put("stall_index", (float) stallIndex);
                break;
            case 12:
                // A missing timestamp is reported as 0 rather than null.
                metricParams.put("enter_bg_time", ReportHelper.longToFloatOrZero(times.get("enter_bg_time")));
                sendEvent(event, stringParams, metricParams);
                return;
            case 13:
                metricParams.put("enter_fg_time", ReportHelper.longToFloatOrZero(times.get("enter_fg_time")));
                metricParams.put("enter_bg_duration", ReportHelper.longToFloatOrZero(times.get("enter_bg_duration")));
                sendEvent(event, stringParams, metricParams);
                return;
            case 14:
                metricParams.put("cur_btr", (float) curBtr);
                metricParams.put("nxt_btr", (float) nxtBtr);
                sendEvent(event, stringParams, metricParams);
                return;
            case 16:
                metricParams.put("seek_buffering_duration", ReportHelper.floatOrZero(metricFields.get("seek_buffering_duration")));
                metricParams.put("seek_dst_pos", ReportHelper.floatOrZero(metricFields.get("seek_dst_pos")));
                // Post-increment, so the first seek-buffering report carries index 0, the next 1.
                metricParams.put("seek_buffering_index", (float) seekBufferingIndex++);
                // Removing the values from the caller's map means a later event 16 with no fresh
                // values reports 0 instead of repeating the old ones.
                metricFields.remove("seek_buffering_duration");
                metricFields.remove("seek_dst_pos");
                break;
            case 18:
                metricParams.put("accurate_seek_duration", ReportHelper.floatOrZero(metricFields.get("accurate_seek_duration")));
                metricParams.put("accurate_seek_result", ReportHelper.floatOrZero(metricFields.get("accurate_seek_result")));
                metricParams.put("accurate_seek_index", (float) accurateSeekIndex++);
                metricFields.remove("accurate_seek_duration");
                metricFields.remove("accurate_seek_result");
                break;
            default:
                break;
        }
        sendEvent(event, stringParams, metricParams);
    }

    /**
     * Records one stall only when the cumulative stall total has grown and a positive playing time
     * can be computed. Example: lastStallDuration 500, stall 800, stallIndex 2, avgStallDuration
     * 200 gives delta 300 and new average (200*2+300)/3 = 233.
     */
    private void recordStall(HashMap<String, Float> metricParams,
                             HashMap<String, Float> metricFields,
                             HashMap<String, Long> times) {
        Float stall = metricFields.get("old_stall_duration");
        playingDuration = 0;
        Long startTime = times.get("old_playing_duration");
        if (startTime != null) {
            playingDuration = System.currentTimeMillis() - startTime;
        }
        // A missing start time leaves playingDuration at 0, so the stall is skipped and
        // lastStallDuration keeps its value.
        if (stall != null && stall > lastStallDuration && playingDuration > 0) {
            float stallDelta = stall - lastStallDuration;
            lastStallDuration = stall;
            avgStallDuration = ReportHelper.runningAverage(avgStallDuration, (long) stallDelta, stallIndex);
            avgPlayingDuration = ReportHelper.runningAverage(avgPlayingDuration, playingDuration, stallIndex);
            metricParams.put("stall_duration_ps", stallDelta);
            metricParams.put("playing_duration_ps", (float) playingDuration);
            metricParams.put("stall_index", (float) stallIndex);
            stallIndex++;
        }
        // playingDuration is only scratch for this call, so it is cleared before returning.
        playingDuration = 0;
    }

    private void sendEvent(int event, HashMap<String, String> stringParams,
                           HashMap<String, Float> metricParams) {
        metricParams.put("event", (float) event);
        // Pre-increment, so the first report from an instance carries sequence_id 1.
        metricParams.put("sequence_id", (float) ++sequenceId);
        PlayerLogger.i("PlayerEventReporter", logTag, "report event map is " + stringParams + "\n" + metricParams);
        // The play_scenario copied into metricParams decides which tracker call and which numeric
        // id receive the report.
        if (isAbnormalScenario(metricParams)) {
            TrackerToolShell.getInstance().trackEvent(10336L, stringParams, metricParams);
        } else {
            TrackerToolShell.getInstance().trackCounter(70036L, stringParams, metricParams);
        }
    }

    public void fillAverages(HashMap<String, Float> metricParams) {
        // Averages are added only after at least one stall since the last reset; a null map is
        // ignored.
        if (metricParams == null || stallIndex <= 0) {
            return;
        }
        metricParams.put("avg_playing_duration_ps", (float) avgPlayingDuration);
        metricParams.put("avg_stall_duration_ps", (float) avgStallDuration);
    }
}
