/*
 * Turns a PlayInfo model into a chosen BitStream plus decoding flags, and writes the outcome into
 * a PlayControlState. Construction reads the ban configs, parses the model's JSON through a shared
 * five-entry cache, and rebuilds the model from the parse result. computeFlags then combines the
 * model options with device capability into the RTC, hardware and soft H.265 flags and picks
 * default streams. selectPlayUrl walks from RTC H.265 down to plain H.264 and clears each flag
 * whose streams have no URL. The getters, the degrade info and the play usage all read those flags
 * afterwards, so their answers depend on when they are called.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

import android.text.TextUtils;
import android.util.LruCache;

import com.media.tronplayer.TronRtcLivePlay;
import com.media.tronplayer.net.PlayerNetManager;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.capability.PlayerCapabilityUtil;
import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayControlState;
import com.valdanor.pdd_av_foundation.playcontrol.policy.PreloaderPolicy;
import com.valdanor.pdd_av_foundation.playcontrol.utils.BusinessInfoUtils;
import com.valdanor.pdd_av_foundation.pddplayerkit.preload.PlayerPreloadManager;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayDataHandler {

    /**
     * Read once when the class loads, so every handler in the process sees the same value.
     */
    public static boolean remotePlayInfoEnabled = InnerPlayerGreyUtil.isAB("ab_use_remote_playinfo_6100", false);
    /**
     * Parsers keyed by the raw play-info JSON string and shared by all handlers; once five entries
     * are held, the least recently used one is evicted.
     */
    private static final LruCache<String, PlayInfoJsonParser> parsedCache = new LruCache<>(5);

    private PlayInfo playInfo;
    private PlayControlState controlState;

    private BitStream defaultH265RtcStream;
    private BitStream defaultH264RtcStream;
    private BitStream defaultH264PlayStream;
    private BitStream defaultH265PlayStream;
    private String defaultPlayUrl;
    private BitStream pickedStream;
    private List<BitStream> candidateStreams;

    private boolean rtcEnabled;
    private boolean rtcHwEnabled;
    private boolean rtcSoftEnabled;
    private boolean hwEnabled;
    private boolean softEnabled;
    private boolean loop;
    private boolean skipCache;
    /**
     * The instance hash code tags every log line, so the output of concurrent handlers can be told
     * apart.
     */
    private String logTag = "" + this.hashCode();
    private String banSoftDecodeHevcConfig;
    private String banSoftDecodeAvcConfig;

    /**
     * Starts as a fresh parser; parseWithCache may swap it for a cached parser that another
     * handler created.
     */
    private PlayInfoJsonParser jsonParser;
    /**
     * Only true after a successful parse or a cache hit; pickFromLevelPicker refuses to run
     * without it.
     */
    private boolean parseSuccess = false;

    private Map<String, Float> floatStats = new HashMap<>();
    private Map<String, String> stringStats = new HashMap<>();
    /**
     * Filled from the level picker's long-valued stats, converted to float, each time a
     * picker-chosen stream is used.
     */
    private Map<String, Float> pickerStats = new HashMap<>();

    private boolean speedEvaluatorEnabled;

    private boolean pickSampleEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_pick_stream_sample_0645", false);

    private boolean speedEvaluatorAlt = false;

    private VideoLevelPicker levelPicker;

    private boolean limitPrepareReport = InnerPlayerGreyUtil.isABWithMemCache("ab_limit_only_prepare_report_pick_6470", false);

    /**
     * Runs parsing, computeFlags and speed-evaluator setup, but no stream selection; controlState
     * stays null until applyConfig.
     */
    public PlayDataHandler(PlayInfo model) {
        this(model, false);
    }

    /**
     * With jsonParseOnly the model is only parsed and rebuilt; flags stay false and levelPicker
     * stays null, so later picks fall back to the default streams.
     */
    public PlayDataHandler(PlayInfo playInfo, boolean jsonParseOnly) {
        this.playInfo = playInfo;
        // The parser is handed this handler's stringStats map, which getStringStats later returns.
        jsonParser = new PlayInfoJsonParser(stringStats);
        initConfigs();

        if (jsonParseOnly) {
            parseJsonPlayInfo();
        } else {
            computeFlags();
            initSpeedEvaluator();
        }
    }

    /**
     * The only constructor that selects a stream at once; prepareStreams dereferences
     * controlState, so it must not be null when playInfo is non-null.
     */
    public PlayDataHandler(PlayInfo playInfo, PlayControlState controlState, boolean skipCache) {
        this.controlState = controlState;
        this.playInfo = playInfo;
        this.skipCache = skipCache;
        jsonParser = new PlayInfoJsonParser(stringStats);
        initConfigs();
        initFromModel();
    }

    /**
     * Both fields start null, so each instance reads both configs once; the null checks only skip
     * the read if the method is called again.
     */
    private void initConfigs() {
        if (banSoftDecodeHevcConfig == null) {
            banSoftDecodeHevcConfig = ExpConfigShell.getInstance().getString("forbid_soft_decodec_hevc", "");
            PlayerLogger.i("PlayDataHandler", logTag, "parseBanSoftDecodeConfig: " + banSoftDecodeHevcConfig);
        }

        if (banSoftDecodeAvcConfig == null) {
            banSoftDecodeAvcConfig = ExpConfigShell.getInstance().getString("forbid_soft_decodec_avc", "");
            PlayerLogger.i("PlayDataHandler", logTag, "parseBanSoftDecodeAvcConfig: " + banSoftDecodeAvcConfig);
        }
    }

    private void initSpeedEvaluator() {
        levelPicker = new VideoLevelPicker();
        // Without a model, business and sub-business ids of 0 are passed to the evaluator check.
        int businessId = playInfo != null ? playInfo.getPlayMode() : 0;
        int subBusinessId = playInfo != null ? playInfo.getPickType() : 0;
        speedEvaluatorEnabled = PlayerNetManager.getInstance().speedEvaluatorEnabled(1, businessId, subBusinessId);

        // The second evaluator, type 2, steers RTC picks and is only queried when stream-sample
        // picking is on; otherwise speedEvaluatorAlt stays false.
        if (pickSampleEnabled) {
            speedEvaluatorAlt = PlayerNetManager.getInstance().speedEvaluatorEnabled(2, businessId, subBusinessId);
        }
    }

    private void initFromModel() {
        // Without a model nothing is computed, so every flag stays false and pickedStream stays
        // null.
        if (playInfo == null) {
            PlayerLogger.e("PlayDataHandler", logTag, "model is null");
            return;
        }
        computeFlags();
        initSpeedEvaluator();
        prepareStreams();
    }

    // 解析播放信息JSON，并用解析结果重建播放模型
    private void parseJsonPlayInfo() {
        if (playInfo == null) {
            return;
        }

        // Play modes 0 and 2 take the live parse path, which also fills the RTC lists, the pick
        // type and possibly the priority.
        boolean isLive = isHwDecodeMode(playInfo.getPlayMode());
        parseWithCache(isLive);

        // On failure the model is kept unchanged and the flags later come from its own options.
        if (parseSuccess) {
            PlayerLogger.i("PlayDataHandler", logTag, "parse json success");
            boolean playInfoEnableH265 = jsonParser.isH265();
            boolean playInfoEnableSwH265 = jsonParser.isSoftH265();
            boolean playInfoEnableRtc = jsonParser.isRtcPlay();
            List<BitStream> h264Streams = jsonParser.getH264Streams();
            List<BitStream> h265Streams = jsonParser.getH265Streams();

            if (!isLive) {
                // Non-live models only get their H.265 options and the two plain stream lists
                // replaced.
                playInfo = playInfo.getBuilder()
                        .setUseHwH265(playInfoEnableH265)
                        .setUseSwH265(playInfoEnableSwH265)
                        .setH264Streams(h264Streams)
                        .setH265Streams(h265Streams)
                        .build();
            } else {
                int playInfoRtcSelect = jsonParser.getSelectType();
                int dynamicAbTry = jsonParser.getNet();
                List<BitStream> h264RtcStreams = jsonParser.getH264RtcStreams();
                List<BitStream> h265RtcStreams = jsonParser.getH265RtcStreams();

                playInfo = playInfo.getBuilder().setUseRtc(playInfoEnableRtc)
                        .setUseHwH265(playInfoEnableH265)
                        .setUseSwH265(playInfoEnableSwH265)
                        .setPickType(playInfoRtcSelect)
                        .setH264Streams(h264Streams)
                        .setH265Streams(h265Streams)
                        .setH264RtcStreams(h264RtcStreams)
                        .setH265RtcStreams(h265RtcStreams)
                        .build();

                // A value of -1 from getNet means the priority is left as the model already had
                // it.
                if (dynamicAbTry != -1) {
                    playInfo = playInfo.getBuilder()
                            .setPriority(dynamicAbTry)
                            .build();
                }
            }
        } else {
            PlayerLogger.i("PlayDataHandler", logTag, "parse json fail");
        }
    }

    // 缓存的解析结果仅在showId一致时复用
    private void parseWithCache(boolean isLive) {
        if (playInfo == null) {
            return;
        }

        // With no JSON nothing is parsed and parseSuccess stays false.
        if (playInfo.getPlayInfoJson() != null) {
            LruCache<String, PlayInfoJsonParser> snapshot = parsedCache;
            PlayInfoJsonParser cachedParser = snapshot.get(playInfo.getPlayInfoJson());
            if (cachedParser != null) {
                // With a missing showId on either side the cached entry cannot be checked, so the
                // JSON is parsed again; no show-id change is reported.
                if (cachedParser.getShowId() == null || playInfo.getShowId() == null) {
                    parseAndCache(isLive);
                } else if (!TextUtils.equals(cachedParser.getShowId(), playInfo.getShowId())) {
                    // Equal JSON with a different showId counts as a show change: the entry is
                    // re-parsed, which replaces it in the cache, and the control state is flagged.
                    parseAndCache(isLive);
                    if (controlState != null) {
                        controlState.setShowIdChanged(true);
                    }

                    // Only logs: it finds the cache key equal to the current JSON and prints both
                    // show ids next to it.
                    for (String remotePlayInfo : snapshot.snapshot().keySet()) {
                        if (playInfo != null && TextUtils.equals(playInfo.getPlayInfoJson(), remotePlayInfo)) {
                            PlayerLogger.i("PlayDataHandler", logTag, "PlayModel.remotePlayInfo: " + playInfo.getPlayInfoJson() + "\nPlayModel.showId" + playInfo.getShowId() + "\n"
                                    + "cache.remotePlayInfo: " + remotePlayInfo + "\ncache.showId" + cachedParser.getShowId());
                            break;
                        }
                    }
                } else {
                    PlayerLogger.i("PlayDataHandler", logTag, "playInfo use cache");
                    // On a match the cached parser object itself is reused, not a copy.
                    jsonParser = cachedParser;
                    parseSuccess = true;
                }
            } else {
                parseAndCache(isLive);
            }
        }
    }

    /**
     * Failed parses are not cached, so the same JSON is parsed again on the next request.
     */
    private void parseAndCache(boolean isLive) {
        parseInternal(isLive);

        if (parseSuccess) {
            PlayInfoJsonParser parser = jsonParser;
            parsedCache.put(playInfo.getPlayInfoJson(), parser);
        }
    }

    private void parseInternal(boolean isLive) {
        PlayInfoJsonParser inParser = jsonParser;
        PlayInfo inPlayInfo = playInfo;

        if (isLive) {
            parseSuccess = inParser.parseLiveInfo(inPlayInfo);
        } else {
            parseSuccess = inParser.parsePlayInfo(inPlayInfo);
        }

        // A failed live parse is retried with the plain parser, and live_parser_failed=1.0 is
        // recorded in floatStats so the fallback shows in the stats.
        if (isLive && !parseSuccess) {
            parseSuccess = jsonParser.parsePlayInfo(playInfo);
            floatStats.put("live_parser_failed",1.0f);
        }
    }

    /**
     * Substring match on the config for "business.sub", "business.*" or "*.*". For example,
     * business "a" and sub "b" against the config "a.b,c.*" gives true; since it is a contains
     * check, the config "a.bc" also matches "a.b".
     */
    private boolean isForceNotUseSoftDecodeHevc() {
        return playInfo != null && banSoftDecodeHevcConfig != null
                && (banSoftDecodeHevcConfig.contains(playInfo.getBusinessId() + "." + playInfo.getSubBusinessId()) || banSoftDecodeHevcConfig.contains(playInfo.getBusinessId() + ".*") || banSoftDecodeHevcConfig.contains("*.*"));
    }


    private boolean isForceNotUseSoftDecodeAvc() {
        return playInfo != null && banSoftDecodeAvcConfig != null
                && (banSoftDecodeAvcConfig.contains(playInfo.getBusinessId() + "." + playInfo.getSubBusinessId()) || banSoftDecodeAvcConfig.contains(playInfo.getBusinessId() + ".*") || banSoftDecodeAvcConfig.contains("*.*"));
    }


    private void computeFlags() {
        // Parsing runs first because it may replace playInfo, and all flags below read from the
        // rebuilt model.
        parseJsonPlayInfo();
        if (playInfo == null) {
            return;
        }

        PlayerLogger.i("PlayDataHandler", logTag, "originUseRtc = " + playInfo.isUseRtc() + " originUseHwH265 = " + playInfo.isUseHwH265()
                + " originUseSwH265 = " + playInfo.isUseSwH265() + " originSmallWindow = " + playInfo.isSmallWindow()
                + " forceNotUseHwH265 = " + playInfo.isForceNotUseHwH265()
                + " forceNotUseSwH265 = " + playInfo.isForceNotUseSwH265());
        boolean isSupportH265 = PlayerCapabilityUtil.isSupportHevc();
        boolean isSupportSwH265 = PlayerCapabilityUtil.isSupportSoftwareHevc();
        // RTC needs the model option, an enabled check for the RTC API level, and the model must
        // not ask for low latency.
        rtcEnabled = playInfo.isUseRtc() && AVCommonShell.getInstance().checkEnabled(TronRtcLivePlay.getApiLevel()) && !playInfo.isLowLatency();
        hwEnabled = playInfo.isUseHwH265() && isSupportH265 && !playInfo.isForceNotUseHwH265();
        rtcHwEnabled = playInfo.isUseHwH265() && isSupportH265 && !playInfo.isForceNotUseHwH265();
        // Soft H.265 is used when hardware H.265 was asked for but the device lacks it, or when
        // soft was asked for directly. For example, useHwH265=true on a device with only software
        // HEVC gives hwEnabled=false and softEnabled=true.
        rtcSoftEnabled = ((playInfo.isUseHwH265() && !isSupportH265) || playInfo.isUseSwH265()) && isSupportSwH265 && !playInfo.isForceNotUseSwH265();
        softEnabled = ((playInfo.isUseHwH265() && !isSupportH265) || playInfo.isUseSwH265()) && isSupportSwH265 && !playInfo.isForceNotUseSwH265();
        loop = playInfo.isLoop();
        int type = playInfo.getDefaultLevel();
        // A level of -1 means none was set; otherwise each of the four lists is searched for the
        // stream with that id, and a miss leaves that default null.
        if (type != -1) {
            defaultH264PlayStream = BitStreamUtils.getStreamById(playInfo.getH264Streams(), type);
            defaultH265PlayStream = BitStreamUtils.getStreamById(playInfo.getH265Streams(), type);
            defaultH264RtcStream = BitStreamUtils.getStreamById(playInfo.getH264RtcStreams(), type);
            defaultH265RtcStream = BitStreamUtils.getStreamById(playInfo.getH265RtcStreams(), type);
        } else {
            // In a small window the smallest stream of each list becomes the default instead of
            // the list's own default.
            if (!playInfo.isSmallWindow()) {
                defaultH264PlayStream = BitStreamUtils.getDefaultStream(playInfo.getH264Streams());
                defaultH265PlayStream = BitStreamUtils.getDefaultStream(playInfo.getH265Streams());
                defaultH264RtcStream = BitStreamUtils.getDefaultStream(playInfo.getH264RtcStreams());
                defaultH265RtcStream = BitStreamUtils.getDefaultStream(playInfo.getH265RtcStreams());
            } else {
                PlayerLogger.i("PlayDataHandler", logTag, "parse smallWindow data");
                defaultH264PlayStream = BitStreamUtils.getSmallestStream(playInfo.getH264Streams());
                defaultH265PlayStream = BitStreamUtils.getSmallestStream(playInfo.getH265Streams());
                defaultH264RtcStream = BitStreamUtils.getSmallestStream(playInfo.getH264RtcStreams());
                defaultH265RtcStream = BitStreamUtils.getSmallestStream(playInfo.getH265RtcStreams());
            }
        }
        defaultPlayUrl = playInfo.getDefaultPlayUrl();

        PlayerLogger.i("PlayDataHandler", logTag, "mDefaultH264RtcBitStream = " + defaultH264RtcStream +
                " mDefaultH265RtcBitStream = " + defaultH265RtcStream + " mDefaultH264PlayBitStream = "
                + defaultH264PlayStream + " mDefaultH265PlayBitStream = " + defaultH265PlayStream
                + " mDefaultPlayUrl = " + defaultPlayUrl);

        // 如果没有playUrl,还是依照option设置
        if (defaultH264PlayStream == null) {
            PlayerLogger.i("PlayDataHandler", logTag, "mDefaultH264PlayBitStream is null, use option set by biz");
            hwEnabled = playInfo.isUseHwH265() && !playInfo.isForceNotUseHwH265();
            softEnabled = playInfo.isUseSwH265() && !playInfo.isForceNotUseSwH265();
        }
        if (defaultH264RtcStream == null) {
            PlayerLogger.i("PlayDataHandler", logTag, "mDefaultH264RtcBitStream is null, use option set by biz");
            rtcHwEnabled = playInfo.isUseHwH265() && !playInfo.isForceNotUseHwH265();
            rtcSoftEnabled = playInfo.isUseSwH265() && !playInfo.isForceNotUseSwH265();
        }

        // The ban config runs last, so it overrides every path above, including the resets for
        // missing streams.
        if (isForceNotUseSoftDecodeHevc()) {
            rtcSoftEnabled = false;
            softEnabled = false;
            PlayerLogger.i("PlayDataHandler", logTag, "forceNotUseSoftDecodeHevc");
        }

        if (isForceNotUseSoftDecodeAvc()) {
            loop = false;
            PlayerLogger.i("PlayDataHandler", logTag, "forceNotUseSoftDecodeAvc");
        }
    }

    /**
     * Only a degrade request while RTC is still on reselects; the RTC branches are then skipped
     * and selection starts from the plain streams.
     */
    public void onRtcFailed(boolean triggerDegrade) {
        if (triggerDegrade && rtcEnabled) {
            rtcEnabled = false;
            prepareStreams();
        }
    }

    private void prepareStreams() {
        // Order matters: the URL choice may clear flags, and updatePlayControlState and
        // updateDegradeInfo must see the cleared values.
        updatePlayScenario();
        selectPlayUrl(true, PreloaderPolicy.isNativeSelectEnabled());
        updatePlayControlState();
        updateDegradeInfo();
    }

    private void updatePlayScenario() {
        controlState.setPlayScenario(playInfo.getPlayMode());
    }

    /**
     * Returns true once any stream is settled. isLive and the two H.265 choices are captured
     * before the branches, so clearing a flag below does not stop the later branches from running.
     */
    public boolean selectPlayUrl(boolean enableRecord, boolean isFirst) {
        boolean isLive = rtcEnabled;
        boolean useLiveH265 = rtcHwEnabled || rtcSoftEnabled;

        boolean useH265 = hwEnabled || softEnabled;

        // A non-empty default URL wins over every list and gets a stream holding only that URL; no
        // flags are cleared on this path.
        if (!TextUtils.isEmpty(defaultPlayUrl)) {
            pickedStream = new BitStream.Builder()
                    .setPlayUrl(defaultPlayUrl)
                    .build();
            PlayerLogger.i("PlayDataHandler", logTag, "default play Url Used");
            return true;
        } else if (isLive && useLiveH265) {
            if (pickSampleEnabled && playInfo != null) {
                // Usage 3 with PCM support, 2 without it, and 1 for the plain paths; this matches
                // the usage updatePlayControlState writes.
                boolean picked = pickFromLevelPicker(enableRecord, isFirst,
                        isPcmPlayEnabled() ? 3 : 2,
                        playInfo.getH265RtcStreams(), speedEvaluatorAlt);

                if (picked) {
                    PlayerLogger.i("PlayDataHandler", logTag, "Rtc H265 url picked");
                    return true;
                }
            }

            if (defaultH265RtcStream != null && !TextUtils.isEmpty(defaultH265RtcStream.getPlayUrl())) {
                pickedStream = defaultH265RtcStream;
                PlayerLogger.i("PlayDataHandler", logTag, "Rtc H265 Url Used");
                return true;
            } else {
                // Clearing both RTC H.265 flags falls through to RTC H.264 and marks the RTC path
                // as degraded for updateDegradeInfo.
                rtcHwEnabled = false;
                rtcSoftEnabled = false;
                PlayerLogger.w("PlayDataHandler", logTag, "Rtc H265 Url is Empty!");
            }
        }

        if (isLive) {
            if (pickSampleEnabled && playInfo != null) {
                boolean picked = pickFromLevelPicker(enableRecord, isFirst,
                        isPcmPlayEnabled() ? 3 : 2,
                        playInfo.getH264RtcStreams(), speedEvaluatorAlt);

                if (picked) {
                    PlayerLogger.i("PlayDataHandler", logTag, "Rtc H264 url picked");
                    return true;
                }
            }

            if (defaultH264RtcStream != null && !TextUtils.isEmpty(defaultH264RtcStream.getPlayUrl())) {
                pickedStream = defaultH264RtcStream;
                PlayerLogger.i("PlayDataHandler", logTag, "Rtc H264 Url Used");
                return true;
            } else {
                // With no RTC H.264 URL RTC is turned off entirely, so isHwEnabled and
                // isSoftEnabled then report the plain-stream flags.
                rtcEnabled = false;
                PlayerLogger.w("PlayDataHandler", logTag, "Rtc Url is Empty!");
            }
        }

        if (useH265) {
            if (playInfo != null) {
                boolean picked = pickFromLevelPicker(enableRecord, isFirst, 1,
                        playInfo.getH265Streams(), speedEvaluatorEnabled);

                if (picked) {
                    PlayerLogger.i("PlayDataHandler", logTag, "H265 url picked");
                    return true;
                }
            }

            if (defaultH265PlayStream != null && !TextUtils.isEmpty(defaultH265PlayStream.getPlayUrl())) {
                pickedStream = defaultH265PlayStream;
                reportHost(pickedStream.getPlayUrl(), pickedStream.getHostList());
                PlayerLogger.i("PlayDataHandler", logTag, "H265 Url Used");
                return true;
            }
            hwEnabled = false;
            softEnabled = false;
            PlayerLogger.w("PlayDataHandler", logTag, "H265 Url is Empty!");
        }

        // The plain H.264 list is only offered to the picker when a default H.264 URL exists;
        // otherwise the method fails and returns false.
        if (defaultH264PlayStream == null || TextUtils.isEmpty(defaultH264PlayStream.getPlayUrl())) {
            PlayerLogger.e("PlayDataHandler", logTag, "H264 is Empty!");
        } else {
            if (playInfo != null) {
                boolean picked = pickFromLevelPicker(enableRecord, isFirst, 1,
                        playInfo.getH264Streams(), speedEvaluatorEnabled);

                if (picked) {
                    PlayerLogger.i("PlayDataHandler", logTag, "H264 url picked");
                    return true;
                }
            }

            pickedStream = defaultH264PlayStream;
            reportHost(pickedStream.getPlayUrl(), pickedStream.getHostList());
            PlayerLogger.i("PlayDataHandler", logTag, "H264 Url Used");
            return true;
        }

        // Reached only when every branch failed; pickedStream may still hold the stream from an
        // earlier call.
        if (pickedStream == null) {
            PlayerLogger.e("PlayDataHandler", logTag, "parse play BitStream failed");
        }
        return false;
    }

    /**
     * Returns true when the picker chose a stream or a candidate list was kept, and false when
     * parsing failed, prediction is off or there was no model.
     */
    private boolean pickFromLevelPicker(boolean enableRecord, boolean isFirst,
                                        int usage, List<BitStream> candidates,
                                        boolean predictEnabled) {
        if (!parseSuccess || !predictEnabled) {
            return false;
        }

        HashMap<String, Long> predictStats = new HashMap<>();
        if (playInfo != null) {
            // For play mode 1 without recording, nothing is picked: the candidates are copied,
            // pickedStream is cleared, and the hosts of every candidate are reported below.
            if(!enableRecord && playInfo.getPlayMode() == 1) {
                if(candidates != null) {
                    candidateStreams = new ArrayList<>(candidates);
                }
                // If candidates is null the previous candidateStreams value is still in place
                // here.
                if(candidateStreams != null && !candidateStreams.isEmpty()) {
                    pickedStream = null;
                }
            } else {
                if (levelPicker != null) {
                    if(isFirst && playInfo.getPlayMode() == 1) {
                        // When limitPrepareReport is on and skipCache is off, the picker gets null
                        // instead of the map, so predictStats stays empty and pickerStats is left
                        // unchanged.
                        pickedStream = levelPicker.pickPreloadStream(candidates, limitPrepareReport && !skipCache ? null : predictStats, playInfo.getPlayMode(), playInfo.getPickType());
                    } else {
                        pickedStream = levelPicker.pickStream(candidates, limitPrepareReport && !skipCache ? null : predictStats, usage, playInfo.getPlayMode(), playInfo.getPickType());
                    }

                }
                // The picker path drops any candidate list kept by an earlier call, so the
                // candidate branch below only applies to the no-record path.
                candidateStreams = null;
            }
            if (pickedStream != null) {
                PlayerLogger.i("PlayDataHandler", logTag, "Url from PlayerVideoLevelPicker Used");

                reportHost(pickedStream.getPlayUrl(), pickedStream.getHostList());

                copyPickerStats(predictStats);
                return true;
            } else if (candidateStreams != null && !candidateStreams.isEmpty()){
                PlayerLogger.i("PlayDataHandler", logTag,
                        "Url from Picked CandidateBitStreams");

                for (BitStream candidateBS : candidateStreams) {
                    reportHost(candidateBS.getPlayUrl(), candidateBS.getHostList());
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Existing keys are overwritten; keys missing from this pick stay in pickerStats.
     */
    private void copyPickerStats(Map<String, Long> predictStats) {
        if (predictStats != null) {
            for (Map.Entry<String, Long> predStat : predictStats.entrySet()) {
                pickerStats.put(predStat.getKey(), predStat.getValue().floatValue());
            }
        }
    }

    /**
     * Only streams that carry a host list are reported to the preload manager.
     */
    private void reportHost(String url, String hostList) {
        if (hostList != null) {
            PlayerPreloadManager.getInstance().updateHost(url, hostList);
        }
    }

    /**
     * PCM is only queried once the shell reports it is supported; otherwise the answer is false.
     */
    private boolean isPcmPlayEnabled() {
        boolean isShellReady = AVCommonShell.getInstance().isSupported();

        if (isShellReady) {
            return PlayerCapabilityUtil.isSupportPcm();
        } else {
            return false;
        }
    }

    /** Takes the controller's state that the picked stream is written back to. */
    public void applyConfig(PlayControlState state) {
        // Sets the state before writing to it, so a handler built without state can still receive
        // usage and business info.
        this.controlState = state;
        updatePlayControlState();
    }

    private void updatePlayControlState() {
        if (playInfo != null && controlState != null) {
            if (rtcEnabled) {
                if (isPcmPlayEnabled()) {
                    controlState.setPlayUsage(3);
                } else {
                    controlState.setPlayUsage(2);
                }
            } else {
                controlState.setPlayUsage(1);
            }

            String bizId = playInfo.getBusinessId();
            String subBizId = playInfo.getSubBusinessId();
            // The literal "UNSET" business id skips the business-info write, while the scene
            // append below still runs.
            if(!TextUtils.equals(bizId, "UNSET")) {
                BusinessInfoUtils.setBusinessInfo(bizId, subBizId, controlState);
            }
            BusinessInfoUtils.appendBusinessIdToScene(playInfo, controlState);
        }
    }

    private void updateDegradeInfo() {
        if (playInfo == null) {
            return;
        }

        boolean originHwH265 = playInfo.isUseHwH265();
        boolean originSwH265 = playInfo.isUseSwH265();
        // Degrade info only compares the chosen flags with the original H.265 options, e.g.
        // non-RTC with useHwH265=true, hwEnabled=false and softEnabled=true gives
        // degrade_h265_hw_2_soft.
        String degradeInfo = ""; // 为空的话，不被认为降级状态

        // The RTC flags are compared when RTC is still on after selection; otherwise the plain
        // flags are compared.
        if (rtcEnabled) {
            if (!rtcHwEnabled) {
                if (rtcSoftEnabled) {
                    if (originHwH265) {
                        degradeInfo = "degrade_h265_hw_2_soft";
                    }
                } else if ((originHwH265 || originSwH265)) {
                    if (originHwH265) {
                        degradeInfo = "degrade_h265_hw_2_h264";
                    } else {
                        degradeInfo = "degrade_h265_soft_2_h264";
                    }
                }
            }
        } else {
            if (!hwEnabled) {
                if (softEnabled) {
                    if (originHwH265) {
                        degradeInfo = "degrade_h265_hw_2_soft";
                    }
                } else if ((originHwH265 || originSwH265)) {
                    if (originHwH265) {
                        degradeInfo = "degrade_h265_hw_2_h264";
                    } else {
                        degradeInfo = "degrade_h265_soft_2_h264";
                    }
                }
            }
        }

        // The business context is only written when some degrade was found, so an earlier context
        // is not cleared.
        if (!TextUtils.isEmpty(degradeInfo) && controlState != null) {
            try {
                JSONObject businessContext = new JSONObject();
                businessContext.put("degrade_info", degradeInfo);
                controlState.setBusinessContext(businessContext.toString());
            } catch (JSONException ex) {
                PlayerLogger.e("PlayDataHandler", logTag, "parse businessContext failed");
            }
        }
    }

    public BitStream getPickedStream() {
        return pickedStream;
    }

    /**
     * Only the H.265 lists are checked, and the model's own RTC option picks which list, not
     * rtcEnabled.
     */
    public boolean hasStreams() {
        if (playInfo == null) {
            return false;
        }
        if (playInfo.isUseRtc()) {
            if (playInfo.getH265RtcStreams() == null) {
                return false;
            } else {
                return !playInfo.getH265RtcStreams().isEmpty();
            }
        } else {
            if (playInfo.getH265Streams() == null) {
                return false;
            } else {
                return !playInfo.getH265Streams().isEmpty();
            }
        }
    }

    /**
     * Follows rtcEnabled at call time, so the answer can change after selectPlayUrl or onRtcFailed
     * turn RTC off.
     */
    public boolean isHwEnabled() {
        if (rtcEnabled) {
            return rtcHwEnabled;
        } else {
            return hwEnabled;
        }
    }

    public boolean isSoftEnabled() {
        if (rtcEnabled) {
            return rtcSoftEnabled;
        } else {
            return softEnabled;
        }
    }

    public boolean isLoop() {
        return loop;
    }

    /**
     * With soft decoding on and hardware off an empty string is returned even when the stream
     * carries SPS/PPS data.
     */
    public String getSpsPpsInfo() {
        if (pickedStream == null) {
            return "";
        }

        if (isHwEnabled()) {
            return pickedStream.getSpsPps();
        } else if (isSoftEnabled()) {
            return "";
        } else {
            return pickedStream.getSpsPps();
        }
    }

    public PlayInfo getPlayInfo() {
        return playInfo;
    }

    public Map<String, Float> getFloatStats() {
        return floatStats;
    }

    public Map<String, String> getStringStats() {
        return stringStats;
    }

    public Map<String, Float> getPickerStats() {
        return pickerStats;
    }

    /**
     * pickerStats is not cleared here and keeps growing over repeated picks.
     */
    public void clearStats() {
        floatStats.clear();
        stringStats.clear();
    }

    /**
     * Used as the live test in parsing; it reads the play mode passed in, despite the parameter
     * name.
     */
    private boolean isHwDecodeMode(int bizId) {
        return bizId == 0 || bizId == 2;
    }
}
