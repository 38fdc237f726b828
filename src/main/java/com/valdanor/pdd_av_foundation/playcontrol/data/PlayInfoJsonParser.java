/*
 * Parses the play-info JSON carried by a PlayInfo into lists of BitStream and codec flags, and
 * records problems in an error map supplied by the caller. parsePlayInfo reads the on-demand
 * layout, with snake_case keys and streams under video_url_info. parseLiveInfo reads the live
 * layout, with camelCase keys and four top-level list strings that include RTC lists. Each parse
 * overwrites the instance fields it touches and the getters then return them, so a parse call must
 * come first. The fixJsonParse flag chooses between two ways of reading the stream lists, which
 * differ when a value is missing or empty.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

import android.text.TextUtils;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayInfoJsonParser {
    private static final String TAG = "PlayInfoJsonParser";
    /**
     * Stays -1 until a live JSON that has a net key is parsed.
     */
    private int net = -1;
    /**
     * Start as empty lists, and every parse assigns a non-null list, so getters and the size
     * checks never see null even when a parse leaves a list untouched.
     */
    private List<BitStream> h264Streams = new ArrayList<>();
    private List<BitStream> h265Streams = new ArrayList<>();
    private List<BitStream> h264RtcStreams = new ArrayList<>();
    private List<BitStream> h265RtcStreams = new ArrayList<>();
    private boolean h265Enabled;
    private boolean softH265Enabled;
    /**
     * Owned by the caller; every error goes under the single key json_parse_error, so a later
     * error replaces an earlier one and only the last survives.
     */
    private Map<String, String> errorReport;
    private boolean rtcPlay;
    private int selectType;
    private String showId;
    /**
     * Read once per instance from InnerPlayerGreyUtil.isABWithMemCache with default true; it is
     * public, so a caller can change it before parsing.
     */
    public boolean fixJsonParse = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_json_parse_0648", true);

    public PlayInfoJsonParser(Map<String, String> errorReport) {
        this.errorReport = errorReport;
    }

    /**
     * Empty or null text yields an empty list instead of letting JSONArray fail, while malformed
     * text still throws JSONException to the caller.
     */
    private List<BitStream> parseStreams(String s) throws JSONException {
        if (!TextUtils.isEmpty(s)) {
            JSONArray jsonArray = new JSONArray(s);
            return parseStreams(jsonArray);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns true only when the JSON parses and at least one of the H.264 or H.265 lists has an
     * entry. A missing if_h265 or if_soft_h265 is reported but not fatal; optBoolean then yields
     * false.
     */
    public boolean parsePlayInfo(PlayInfo playInfo) {
        boolean result = false;
        if (playInfo.getPlayInfoJson() == null || TextUtils.isEmpty(playInfo.getPlayInfoJson())) {
            reportError("nil");
        } else {
            try {
                PlayerLogger.i(TAG, "", "begin parse json");
                JSONObject jsonObject = new JSONObject(playInfo.getPlayInfoJson());
                if (!jsonObject.has("if_h265")) {
                    reportError("if_h265");
                }
                if (!jsonObject.has("if_soft_h265")) {
                    reportError("if_soft_h265");
                }

                h265Enabled = jsonObject.optBoolean("if_h265");
                softH265Enabled = jsonObject.optBoolean("if_soft_h265");
                // With the flag on, a missing or empty video_url_info leaves both lists as they
                // were, because optString returns an empty string for a missing key; on a fresh
                // instance that means empty lists and a null_url_list report.
                if(fixJsonParse){
                    String video_url_info_str = jsonObject.optString("video_url_info");
                    if(!TextUtils.isEmpty(video_url_info_str)){
                           JSONObject videoUrlInfoObject = new JSONObject(video_url_info_str);
                           h264Streams = parseStreams(videoUrlInfoObject.optString("videos"));
                           h265Streams = parseStreams(videoUrlInfoObject.optString("h265_videos"));
                    }
                }else{
                    // With the flag off, an empty video_url_info or list string makes the
                    // JSONObject or JSONArray constructor throw, so the whole parse ends as
                    // serialization_failed.
                    JSONObject videoUrlInfo = new JSONObject(
                            jsonObject.optString("video_url_info"));
                    JSONArray h264Streams = new JSONArray(
                            videoUrlInfo.optString("videos"));
                    JSONArray h265Streams = new JSONArray(
                            videoUrlInfo.optString("h265_videos"));
                    this.h264Streams = parseStreams(h264Streams);
                    this.h265Streams = parseStreams(h265Streams);
                }
                // Also reached after an inner parseStreams error, which keeps the entries parsed
                // before the bad element; two valid entries followed by a broken one still count
                // as success with two streams.
                if (h264Streams.size() <= 0 && h265Streams.size() <= 0) {
                    reportError("null_url_list");
                } else {
                    result = true;
                    showId = playInfo.getShowId();
                    PlayerLogger.i(TAG, "", "parse json success");
                    result = true;
                }
            } catch (JSONException e) {
                PlayerLogger.e(TAG, "", e.getMessage());
                reportError("serialization_failed");
            }
        }
        return result;
    }

    /**
     * Each element is turned back into a string and parsed as an object, so elements may be nested
     * objects or strings holding JSON. Entries without a url are skipped, and missing numbers read
     * as 0 through optInt. A failure on one element stops the loop, logs, reports
     * serialization_failed and returns what was collected so far.
     */
    private List<BitStream> parseStreams(JSONArray bitStreams) {
        List<BitStream> result = new ArrayList<>();
        if (bitStreams == null) {
            return result;
        }
        try {
            for (int i = 0; i < bitStreams.length(); ++i) {
                JSONObject stream = new JSONObject(bitStreams.getString(i));
                String playUrl = stream.optString("url");
                if (TextUtils.isEmpty(playUrl)) {
                    continue;
                }
                String hostList = stream.optString("host_list");
                boolean defaultStream = stream.optBoolean("is_default");
                int width = stream.optInt("width");
                int height = stream.optInt("height");
                String spsPps = stream.optString("sps");
                int bitrate = stream.optInt("bitrate");
                result.add(new BitStream.Builder()
                        .setPlayUrl(playUrl)
                        .setDefaultStream(defaultStream)
                        .setWidth(width)
                        .setHeight(height)
                        .setSpsPps(spsPps)
                        .setBitRate(bitrate)
                        .setHostList(hostList)
                        .build());
            }
        } catch (JSONException e) {
            PlayerLogger.e(TAG, "", e.getMessage());
            reportError("serialization_failed");
        }
        return result;
    }

    /**
     * Prefixes the reason, so a missing if_h265 key is stored as invalid_json_if_h265.
     */
    private void reportError(String errorMsg) {
        errorReport.put("json_parse_error", "invalid_json_" + errorMsg);
    }

    public List<BitStream> getH264Streams() {
        return h264Streams;
    }

    public List<BitStream> getH265Streams() {
        return h265Streams;
    }

    public boolean isH265() {
        return h265Enabled;
    }

    public boolean isSoftH265() {
        return softH265Enabled;
    }

    /**
     * Same guard as parseStreams: empty text gives an empty list, and malformed text throws to
     * parseLiveInfo.
     */
    private List<BitStream> parseLiveStreams(String s) throws JSONException {
        if (!TextUtils.isEmpty(s)) {
            JSONArray jsonArray = new JSONArray(s);
            return parseLiveStreams(jsonArray);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Reports each missing key among ifH265, ifSoftH265, selectType, rtcPlay and net but carries
     * on; succeeds when any of the four lists, RTC included, has an entry.
     */
    public boolean parseLiveInfo(PlayInfo playInfo) {
        boolean result = false;
        if (playInfo.getPlayInfoJson() == null || TextUtils.isEmpty(playInfo.getPlayInfoJson())) {
            reportError("nil");
        } else {
            try {
                PlayerLogger.i(TAG, "", "begin parse live json");
                JSONObject jsonObject = new JSONObject(playInfo.getPlayInfoJson());

                if (!jsonObject.has("ifH265")) {
                    reportError("if_h265");
                }
                if (!jsonObject.has("ifSoftH265")) {
                    reportError("if_soft_h265");
                }
                if (!jsonObject.has("selectType")) {
                    reportError("select_type");
                }
                if (!jsonObject.has("rtcPlay")) {
                    reportError("rtc_play");
                }

                // net keeps its previous value, initially -1, when the key is absent, while the
                // fields below are reset to false or 0 by optBoolean and optInt.
                if (!jsonObject.has("net")) {
                    reportError("net");
                } else {
                    net = jsonObject.optInt("net");
                }

                h265Enabled = jsonObject.optBoolean("ifH265");
                softH265Enabled = jsonObject.optBoolean("ifSoftH265");
                rtcPlay = jsonObject.optBoolean("rtcPlay");
                selectType = jsonObject.optInt("selectType");
                // All four list strings sit at the top level here; as in parsePlayInfo, the flag
                // only decides whether an empty string gives an empty list or a JSONException.
                if(fixJsonParse){
                  // 直播不需要使用video_url_info
                  h264Streams = parseLiveStreams(jsonObject.optString("playUrlList"));
                  h265Streams = parseLiveStreams(jsonObject.optString("h265UrlList"));
                  h264RtcStreams = parseLiveStreams(jsonObject.optString("h264RtcList"));
                  h265RtcStreams = parseLiveStreams(jsonObject.optString("h265RtcList"));
                }else{
                    JSONArray h264Streams = new JSONArray(jsonObject.optString("playUrlList"));
                    JSONArray h265Streams = new JSONArray(jsonObject.optString("h265UrlList"));
                    JSONArray h264RtcStreams = new JSONArray(jsonObject.optString("h264RtcList"));
                    JSONArray h265RtcStreams = new JSONArray(jsonObject.optString("h265RtcList"));

                    this.h264Streams = parseLiveStreams(h264Streams);
                    this.h265Streams = parseLiveStreams(h265Streams);
                    this.h264RtcStreams = parseLiveStreams(h264RtcStreams);
                    this.h265RtcStreams = parseLiveStreams(h265RtcStreams);
                }
                if (h264Streams.size() <= 0 && h265Streams.size() <= 0 &&
                        h264RtcStreams.size() <= 0 && h265RtcStreams.size() <= 0) {
                    reportError("null_url_list");
                } else {
                    result = true;
                    showId = playInfo.getShowId();
                    PlayerLogger.i(TAG, "", "parse json success");
                    result = true;
                }
            } catch (JSONException e) {
                if (e.getMessage() != null) {
                    PlayerLogger.e(TAG, "", e.getMessage());
                }
                reportError("serialization_failed");
            }
        }
        return result;
    }

    /**
     * Same loop and error handling as parseStreams, but it reads playUrl and spsPps, sets no host
     * list, and marks a stream default only when resolution is exactly the string default.
     */
    private List<BitStream> parseLiveStreams(JSONArray bitStreams) {
        List<BitStream> result = new ArrayList<>();
        if (bitStreams == null) {
            return result;
        }
        try {
            for (int i = 0; i < bitStreams.length(); ++i) {
                JSONObject stream = new JSONObject(bitStreams.getString(i));
                String playUrl = stream.optString("playUrl");
                if (TextUtils.isEmpty(playUrl)) {
                    continue;
                }
                boolean defaultStream = stream.has("resolution")
                        && stream.optString("resolution").equals("default");
                int width = stream.optInt("width");
                int height = stream.optInt("height");
                String spsPps = stream.optString("spsPps");
                int bitrate = stream.optInt("bitrate");
                result.add(new BitStream.Builder()
                        .setPlayUrl(playUrl)
                        .setDefaultStream(defaultStream)
                        .setWidth(width)
                        .setHeight(height)
                        .setSpsPps(spsPps)
                        .setBitRate(bitrate)
                        .build());
            }
        } catch (JSONException e) {
            if (e.getMessage() != null) {
                PlayerLogger.e(TAG, "", e.getMessage());
            }
            reportError("serialization_failed");
        }
        return result;
    }
    public boolean isRtcPlay() {
        return rtcPlay;
    }
    public int getSelectType() {
        return selectType;
    }
    public List<BitStream> getH264RtcStreams() {
        return h264RtcStreams;
    }
    public List<BitStream> getH265RtcStreams() {
        return h265RtcStreams;
    }
    /**
     * Set only on a successful parse, from the PlayInfo passed in rather than from the JSON.
     */
    public String getShowId() {
        return showId;
    }
    public int getNet() {
        return net;
    }
}
