/*
 * Gson model for one tracking rule in the list that ABExpTrackConfigs loads, with fields bound to
 * snake_case JSON names. Only key, match logs, track type, frequency, manual track and report
 * strategies have getters. exp_id, related_flag, pmm, cmt and pmm_error are read only by toString.
 * The nested ReportStrategy holds the vids and times arrays and a delay, exactly as parsed.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class AbExpTrackConfig implements Serializable {

    @SerializedName("exp_id")
    private String expId;
    @SerializedName("key")
    private String key;
    @SerializedName("match_log")
    private List<AbExpTrackModel> matchLogs;
    @SerializedName("related_flag")
    private List<String> relatedFlags;
    /**
     * The int fields default to 0 when the JSON omits them.
     */
    @SerializedName("track_type")
    private int trackType;
    @SerializedName("frequency")
    private int frequency;
    @SerializedName("manual_track")
    private int manualTrack;
    /**
     * The element type is Object, so Gson fills these lists with its own generic maps, lists,
     * strings, doubles or booleans.
     */
    @SerializedName("pmm")
    private List<Object> pmmList;
    @SerializedName("cmt")
    private List<Object> cmtList;
    @SerializedName("pmm_error")
    private List<Object> pmmErrorList;

    @SerializedName("report_strategy")
    private List<ReportStrategy> reportStrategies;

    public String getKey() {
        return key;
    }

    public List<AbExpTrackModel> getMatchLogList() {
        return matchLogs;
    }


    public int getTrackType() {
        return trackType;
    }

    public int getFrequency() {
        return frequency;
    }


    public int getManualTrack() {
        return manualTrack;
    }

    public List<ReportStrategy> getReportStrategies() {
        return reportStrategies;
    }

    @Override
    public String toString() {
        return "AbExpTrackConfigModel{" +
                "expId='" + expId + '\'' +
                ", key='" + key + '\'' +
                ", matchLogList=" + matchLogs +
                ", relatedFlag=" + relatedFlags +
                ", trackType=" + trackType +
                ", frequency=" + frequency +
                ", manualTrack=" + manualTrack +
                ", pmmList=" + pmmList +
                ", cmtList=" + cmtList +
                ", pmmErrorList=" + pmmErrorList +
                ", reportStrategy=" + reportStrategies +
                '}';
    }

    /**
     * Either array stays null when the JSON omits it; toString still works because Arrays.toString
     * prints "null" for a null array.
     */
    public static class ReportStrategy implements Serializable {
        @SerializedName("vids")
        private int[] vids;
        @SerializedName("times")
        private int[] times;
        @SerializedName("delay")
        private int delay;


        public int[] getVids() {
            return vids;
        }

        public int[] getTimes() {
            return times;
        }

        public int getDelay() {
            return delay;
        }

        @Override
        public String toString() {
            return "ReportStrategy{" +
                    "vids=" + Arrays.toString(vids) +
                    ", times=" + Arrays.toString(times) +
                    ", delay=" + delay +
                    '}';
        }
    }
}
