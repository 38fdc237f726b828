/*
 * Collects the data for one playback report into a string map and a float map, and sends both as a
 * single tracking event from reportFinal. Named timers (startEvent, stopTimer, endStall) turn
 * wall-clock spans into float entries. SEI payloads feed latency, play-delay and send-delay
 * statistics, and prepareReport copies player properties and the player's track bundle into the
 * maps. Once reportFinal has sent, the reported flag blocks almost every further write until
 * reset, resume or resetError clears it. A background memory snapshot reaches the main thread
 * through MapUpdater and lands in a static map that any instance merges at its next final report.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.net.PlayerDNSProxy;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.services.JsonFormatUtils;
import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.services.PerfMonitorService;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;
import com.valdanor.pdd_av_foundation.services.TimeStampShell;
import com.valdanor.pdd_av_foundation.services.TrackerToolShell;
import com.valdanor.pdd_av_fundation.pddplayer.property.CoreParameterProperties;
import com.valdanor.pdd_av_fundation.pddplayer.property.PlayerProperties;
import com.valdanor.pdd_av_fundation.pddplayer.f.EventReporter;
import com.valdanor.pdd_av_fundation.pddplayer.f.ReportHelper;
import com.valdanor.pdd_av_fundation.pddplayer.f.TimerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.SeiData;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.SeiPusherInfoMessage;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The report maps are plain HashMaps with no locking. Only timelineEvents and memReportTask are
 * guarded, by the instance monitor.
 */
public class PlayerReporter {
    private static final String TAG = "PlayerReporter";
    /**
     * Sent as player_ins_cnt at final report. No code in this class changes it, so callers keep
     * the count.
     */
    public static AtomicInteger instanceCount = new AtomicInteger(0);
    /**
     * Replaced as a whole by MapUpdater on the main thread and merged into the float map by
     * reportFinal. It is static, so the latest snapshot from any instance is what every reporter
     * sends.
     */
    private static HashMap<String, Float> sharedFloatValues = new HashMap<>();
    /**
     * Stays true until the first non-live final report in the process. It also decides whether
     * addTimeline records anything, so timeline points are collected only before that report.
     */
    private static volatile boolean coldStartPending = true;
    /**
     * Static and process-wide: only the first reportFinal to run in the process writes
     * is_cold_start.
     */
    private static boolean firstLaunch = true;
    /**
     * Used to build the timeline string, as in "key_time|key_offset|...".
     */
    private static final String TIMERANK_SEPARATOR = "_";
    private static final String TIMELINE_SEPARATOR = "|";
    /**
     * A value of 0 means "not marked"; elapsedPlayTime relies on this.
     */
    private volatile long playStartTime;
    private volatile long playEndTime;
    /**
     * Handle to the scheduled snapshot task, kept so it can be cancelled before rescheduling or on
     * stop.
     */
    private Future memFuture;
    private String reportId;
    private EventReporter eventLogger;
    private TimerReporter playerStats;
    private HashMap<String, String> stringReport;
    private HashMap<String, Float> floatReport;
    /**
     * Holds at most one entry per key, in insertion order until buildTimeline sorts it.
     */
    private ArrayList<Pair<String, Long>> timelineEvents;
    private WeakReference<Context> contextRef;
    /**
     * Once true, putFloat, most putString calls, timers and event reports are ignored.
     */
    private boolean reported;
    /**
     * Start times keyed by event name. An entry is removed when its span is taken, and the map is
     * also handed to EventReporter on each event.
     */
    private HashMap<String, Long> eventStartTimes;
    private long latency;
    private long sendDelay;
    private int stallCount;
    private long playDelay;
    private long loopCount;
    private BoundedLinkedList<Long> delayQueue;
    private BoundedLinkedList<Integer> netStatusQueue;
    protected SimpleDateFormat timeFormat;
    private long serverTime;
    /**
     * Latency samples outside [0, latencyLimit] still update the latest values but are left out of
     * min, max and average.
     */
    private long latencyLimit;
    private StringBuilder triedPlayerTypes;
    /**
     * Each min starts at Integer.MAX_VALUE and each max at 0, so the first accepted sample sets
     * both. The averages are running means over sampleCount.
     */
    private long latencyMax;
    private long latencyMin;
    private long playDelayMax;
    private long playDelayMin;
    private long sendDelayMin;
    private long sendDelayMax;
    private long latencyAvg;
    private long playDelayAvg;
    private long sendDelayAvg;
    private int sampleCount;
    private long curAudioValue;
    private boolean reportPlayerEvent;
    private boolean reportTiming;
    private float stallDuration;
    private float oldPlayingDuration;
    private float oldStallDuration;
    private float traffic;
    /**
     * Running totals for sumKeys (plus a derived avg_bitrate), carried over reports when
     * sumEnabled is set and folded back in by sumFloat otherwise.
     */
    private Map<String, Float> sumValues;
    private String[] sumKeys;
    private float firstRenderDuration;
    private float firstReallyStartDuration;
    private float playingDurationValue;
    private float leftVolume;
    private float rightVolume;
    private float lastStallValue;
    private String businessContext;
    private SeiPusherInfoMessage lastSeiMessage;
    private volatile boolean audioPlaying;
    private boolean rebuilt;
    private boolean sumEnabled;
    /**
     * When on, both report maps are rebuilt with an initial capacity of 128.
     */
    private boolean reportMapOpt;

    private Runnable memReportRunnable;
    private MapUpdater memReportTask;

    /**
     * Reads the feature switches and remote config once. A changed switch therefore only affects
     * reporters created afterwards.
     */
    public PlayerReporter() {
        // Gives log lines from this instance a stable id.
        this.reportId = "" + hashCode();
        this.stallCount = 0;
        this.triedPlayerTypes = null;

        this.sendDelay = 0L;
        this.serverTime = 0L;
        this.businessContext = null;
        this.lastSeiMessage = null;

        this.stringReport = new HashMap<>();
        this.floatReport = new HashMap<>();
        this.timelineEvents = new ArrayList<>();
        this.reported = false;
        this.eventStartTimes = new HashMap<>();
        this.timeFormat = new SimpleDateFormat("HH:mm:ss");
        // Kept as the fallback if the remote value below fails to parse.
        this.latencyLimit = 30000L;
        this.latencyMax=0;
        this.latencyMin = Integer.MAX_VALUE;  //注意min 要给最大值，max给小值
        this.playDelayMax=0;
        this.playDelayMin =Integer.MAX_VALUE;
        this.sendDelayMin =Integer.MAX_VALUE;
        this.sendDelayMax = 0;
        this.sampleCount = 0;
        this.curAudioValue=0;
        this.reportPlayerEvent = FeatureSwitchShell.getInstance().getBoolean(
                "ab_is_report_player_event_5150", true);
        this.reportTiming = FeatureSwitchShell.getInstance().getBoolean(
                "ab_is_report_timing_5150", true);
        this.stallDuration = 0;
        this.oldPlayingDuration = 0;
        this.oldStallDuration = 0;
        this.traffic = 0;
        this.sumValues = new HashMap<>();
        this.sumKeys = new String[]{"playing_duration", "stall_duration", "old_playing_duration", "old_stall_duration",
                "stall_count", "loop_count", "total_pkt_byte_size", "total_audio_duration", "abnormal_total_stall_duration",
                "read_network_data_length"};
        this.firstRenderDuration = -1;
        this.firstReallyStartDuration = -1;
        this.playingDurationValue = -1;
        this.playStartTime = 0;
        this.playEndTime = 0;
        this.rebuilt = false;
        this.reportMapOpt = InnerPlayerGreyUtil.isABWithMemCache("ab_report_map_opt_0649", false);

        // Collects a memory snapshot and hands it to the main thread as the shared float values
        this.memReportRunnable = new Runnable() {
            @Override
            public void run() {
                // With no snapshot nothing is posted, and sharedFloatValues keeps whatever map it
                // held before.
                PerfMonitorService.PerfSnapshot snapshot = PerfMonitorShell.getInstance().getSnapshot();
                HashMap<String, Float> map = new HashMap<>();
                if (snapshot != null) {
                    map.put("mem_java_heap", snapshot.fpsAvg);
                    map.put("mem_native_heap", snapshot.fpsMin);
                    map.put("mem_code", snapshot.fpsMax);
                    map.put("mem_stack", snapshot.stallRate);
                    map.put("mem_graphics", snapshot.bufferingRatio);
                    map.put("mem_private_other", snapshot.latencyMs);
                    map.put("mem_system", snapshot.bitrateKbps);
                    map.put("mem_total_pss", snapshot.droppedFrames);
                    map.put("mem_total", snapshot.renderTimeMs);

                    // Guards memReportTask together with stopMemReport. An updater still in the
                    // field is taken off the main queue before a new one replaces it.
                    synchronized (PlayerReporter.this) {
                        if (PlayerReporter.this.memReportTask != null) {
                            ThreadPoolManager.getInstance().removeMainTask(memReportTask);
                        }
                        // Each run replaces the updater. Only the newest snapshot can reach the
                        // main thread, and it overwrites the static map when it runs.
                        memReportTask = new MapUpdater(map);
                        ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.AVSDK, "InnerPlayController#reportMem", PlayerReporter.this.memReportTask);
                    }
                }
            }
        };

        // Both maps are still empty at this point, so swapping in presized ones loses no entries.
        if (this.reportMapOpt) {
            this.floatReport = new HashMap<String, Float>(128);
            this.stringReport = new HashMap<String, String>(128);
        }

        this.playerStats = new TimerReporter();
        this.eventLogger = new EventReporter();

        try {
            // A value that cannot be parsed as a long is logged and the 30000 default stays.
            this.latencyLimit = Long.parseLong(
                    ExpConfigShell.getInstance().getStringWithFallback(
                            "live.latency_limit",
                            "30000"
                    )
            );
        } catch (Exception e) {
            PlayerLogger.i(TAG, reportId, Log.getStackTraceString(e));
        }

        // The same capacity, 10 when the config is missing and 10 as the fallback passed to
        // getInt, is used for both queues below.
        int capacity = NumberUtilsShell.getInstance().getInt(
                ExpConfigShell.getInstance().getStringWithFallback(
                        "live.remote_state_list_count",
                        "10"
                ),
                10
        );
        this.delayQueue = new BoundedLinkedList<>(capacity);
        this.netStatusQueue = new BoundedLinkedList<>(capacity);

        // With value 1, isLiveScenario reports false until a caller stores another scenario.
        this.putFloat("play_scenario", 1);//默认为1.为了后期scenario没赋值

        // SDK_VERSION holds the app's targetSdkVersion, or -1 when the context or its application
        // info is unavailable.
        Context context = AVCommonShell.getInstance().getContext();
        int version = -1;
        if (context != null && context.getApplicationInfo() != null) {
            version = context.getApplicationInfo().targetSdkVersion;
        }
        this.putFloat("SDK_VERSION", version);
        // Must run after the maps exist, since it writes play_id and ab_test into them.
        initDefaults();
    }

    public void markPlayStart() {
        playStartTime = System.currentTimeMillis();
    }

    public void markPlayEnd() {
        playEndTime = System.currentTimeMillis();
    }

    /**
     * Start 1000 with no end and now 4000 gives 3000; with end 5000 it gives 4000; with neither
     * marked it gives 0. If only the end was marked, the result is the raw end timestamp.
     */
    public long elapsedPlayTime() {
        if (playEndTime == 0L) {
            return playStartTime == 0L ? 0L : System.currentTimeMillis() - playStartTime;
        }
        return playEndTime - playStartTime;
    }

    /**
     * business_context may still be written after the report is sent. An empty key or value is
     * ignored, so this method cannot clear an entry.
     */
    public void putString(String key, String value) {
        boolean isBusiness = !TextUtils.isEmpty(key) && TextUtils.equals(key, "business_context");
        if (reported && !isBusiness) {
            return;
        }
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            stringReport.put(key, value);
        }
    }

    /**
     * Calling again before the span is stopped moves the start to now.
     */
    public void startEvent(String eventName) {
        if (reported) {
            return;
        }
        long timestamp = System.currentTimeMillis();
        eventStartTimes.put(eventName, timestamp);
    }

    /**
     * Overwrites the float entry with this single span, unlike endStall, which adds to it. Names
     * that were never started are ignored.
     */
    public void stopTimer(String eventName) {
        if (reported) {
            return;
        }
        boolean started = eventStartTimes.containsKey(eventName);
        if (!started) {
            return;
        }
        long now = System.currentTimeMillis();
        long duration = now - eventStartTimes.get(eventName);
        floatReport.put(eventName, (float) duration);
        PlayerLogger.i(TAG, reportId, eventName + " time is " + duration);
        eventStartTimes.remove(eventName);
    }

    /**
     * Messages with a negative net status are skipped. Both queues grow together, so the same
     * position in each comes from the same message.
     */
    public void recordPusherInfo(SeiPusherInfoMessage pusherInfoMessage) {
        if (pusherInfoMessage.getNetStatus() >= 0) {
            delayQueue.add(pusherInfoMessage.getBitrate() / 8L);
            netStatusQueue.add(pusherInfoMessage.getNetStatus());
        }
    }

    /**
     * Returns the live queue, not a copy.
     */
    public BoundedLinkedList<Long> getDelays() {
        return delayQueue;
    }

    /**
     * Bytes that SeiData cannot parse (null result) are dropped without logging.
     */
    public void onSeiData(byte[] bytes, long playDelay) {
        SeiData seiData = SeiData.parseSeiData(bytes);
        if (seiData != null) {
            parseSei(seiData, playDelay);
        }
    }

    /**
     * One payload can give several samples: one per type-101 message, plus one more when the
     * payload carries a server time. lastSeiMessage ends up as the last one processed.
     */
    private void parseSei(SeiData seiData, long playDelay) {
        SeiPusherInfoMessage pusherInfoMessage = null;
        if (seiData.hasSeiMessage()) {
            for (com.google.gson.JsonObject message : seiData.getMessageList()) {
                try {
                    JSONObject root = new JSONObject(message.toString());
                    int typeVal = root.optInt("type", -1);
                    PlayerLogger.e(TAG, reportId, "parseSeiMessage is " + typeVal);
                    // A missing type field reads as -1 and is skipped. A message that fails to
                    // parse is caught, so the remaining messages are still processed.
                    if (typeVal == 101) {
                        pusherInfoMessage = JsonFormatUtils.getInstance().fromJsonObject(root, SeiPusherInfoMessage.class);
                        lastSeiMessage = pusherInfoMessage;
                        recordLatency(pusherInfoMessage, playDelay);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Builds a message from the payload's own server-time fields, so payloads without message
        // lists still yield a sample.
        if (seiData.getServerTime() > 0) {
            SeiPusherInfoMessage pusherInfoMessage1 = SeiPusherInfoMessage.buildOldSeiData(seiData);
            lastSeiMessage = pusherInfoMessage1;
            recordLatency(pusherInfoMessage1, playDelay);
        }
    }

    /**
     * A timestamp of 0 from TimeStampShell leaves every value unchanged. Otherwise latency,
     * serverTime, playDelay and sendDelay always take the new sample. The min, max and average for
     * all three delays update only when latency is in range, even if playDelay or sendDelay is
     * itself extreme.
     */
    private void recordLatency(SeiPusherInfoMessage pusherInfoMessage, long playDelay) {
        if (pusherInfoMessage == null) {
            return;
        }
        recordPusherInfo(pusherInfoMessage);
        // Ignored once the report is sent or when the source is empty.
        putString("source", pusherInfoMessage.getSource());
        long now = TimeStampShell.getInstance().getTimeStamp();
        boolean isTimestampNotZero = (now > 0);
        if (isTimestampNotZero) {
            latency = now - pusherInfoMessage.getServerTime();
            serverTime = pusherInfoMessage.getServerTime();
            this.playDelay = playDelay;
            PlayerLogger.d(TAG, reportId, "latency new is " + latency);
            sendDelay = pusherInfoMessage.getLocalLastSendDelay();
            if (latency >= 0 && latency <= latencyLimit) {
                if (latency < latencyMin) {
                    latencyMin = latency;
                }
                if (latency > latencyMax) {
                    latencyMax = latency;
                }
                // Integer running mean: with an average of 100 over 2 samples and a new latency of
                // 161, (100*2+161)/3 gives 120, because the division truncates.
                latencyAvg = (latencyAvg * sampleCount + latency) / (sampleCount + 1);

                if (playDelay < playDelayMin) {
                    playDelayMin = playDelay;
                }
                if (playDelay > playDelayMax) {
                    playDelayMax = playDelay;
                }
                playDelayAvg = (playDelayAvg * sampleCount + playDelay) / (sampleCount + 1);

                if (sendDelay < sendDelayMin) {
                    sendDelayMin = sendDelay;
                }
                if (sendDelay > sendDelayMax) {
                    sendDelayMax = sendDelay;
                }
                sendDelayAvg = (sendDelayAvg * sampleCount + sendDelay) / (sampleCount + 1);
                sampleCount++;
            }
        }
    }

    /**
     * Empty keys are dropped, and so is every write after the report is sent.
     */
    public void putFloat(String key, float value) {
        if (reported) {
            return;
        }
        if (TextUtils.isEmpty(key)) {
            return;
        }
        floatReport.put(key, value);
    }

    /**
     * Once the report is sent, both forms are dropped, since putString only lets business_context
     * through.
     */
    public void reportError(int errorValue) {
        putFloat("error_code", errorValue);
        String errorStr = "" + errorValue;
        putString("error_code_str", errorStr);
    }

    /**
     * Also clears error_case and exception_code, which this class never writes itself.
     */
    private void clearErrorKeys() {
        stringReport.remove("error_code_str");
        floatReport.remove("error_case");
        floatReport.remove("error_code");
        floatReport.remove("exception_code");
    }

    public String getString(String key) {
        return stringReport.get(key);
    }

    /**
     * Absent keys and null values both read as 0, so callers cannot tell "missing" from zero.
     */
    public float getFloatValue(String key) {
        float value = 0f;
        boolean hasKey = floatReport.containsKey(key);
        if (hasKey) {
            Float floatVal = floatReport.get(key);
            if (floatVal != null) {
                value = floatVal.floatValue();
            }
        }
        return value;
    }

    /**
     * Event 0 sets the count back to zero, drops any open old_stall_duration timer and zeroes its
     * total. Event 1 adds one. Any other value is ignored.
     */
    public void updateStallCount(int event) {
        if (event == 0) {
            stallCount = 0;
            eventStartTimes.remove("old_stall_duration");
            putFloat("old_stall_duration", 0);
        } else if (event == 1) {
            stallCount++;
        }
    }

    /**
     * Adds the span to the stored total: a stored 1200 and a new span of 300 give 1500. A stored 0
     * reads the same as absent, and both simply yield the span.
     */
    public void endStall(String eventName) {
        if (reported) {
            return;
        }
        boolean started = eventStartTimes.containsKey(eventName);
        if (!started) {
            return;
        }
        long now = System.currentTimeMillis();
        long duration = now - eventStartTimes.get(eventName);
        PlayerLogger.i(TAG, reportId, eventName + " event duration is " + duration);
        eventStartTimes.remove(eventName);
        float result = duration;
        float r = getFloatValue(eventName);
        if (r != 0) {
            result = r + duration;
        }
        putFloat(eventName, result);
        PlayerLogger.i(TAG, reportId, "setStallEnd lastDuration:" + r + "duration:" + duration);

    }

    /**
     * A URL starting with "file" counts as served from cache (1). Any other URL, including an
     * empty one, gives 0, and an empty URL is not stored as playing_url.
     */
    public void setPlayingUrl(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("file")) {
            putFloat("is_download_from_cache", 1f);
        } else {
            putFloat("is_download_from_cache", 0f);
        }
        putString("playing_url", url);
    }

    /**
     * A null player collects nothing.
     */
    public void collectPlayerData(TronMediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            collectTraffic(mediaPlayer);
            reportVideoEvent(mediaPlayer);
        }
    }

    /**
     * traffic_total holds the cumulative amount in MB, and the delta is measured against the
     * previous value. From 2.0 to 2.5 the delta is 0.5, added to exc_traffic_total when
     * shouldCountExcTraffic holds. With a null player the byte count reads as 0.
     */
    private void collectTraffic(TronMediaPlayer mediaPlayer) {
        long traffic = 0;
        if (mediaPlayer != null) {
            traffic = mediaPlayer.getPropertyLong(20204, 0);
        }
        float lastFloat = getFloatValue("traffic_total");
        float trafficMb = ReportHelper.bytesToMb(traffic);
        float traffic_delta = trafficMb - lastFloat;
        if (traffic_delta > 0) {
            if (shouldCountExcTraffic()) {
                String excKey = "exc_traffic_total";
                float excVal = getFloatValue(excKey);
                excVal += traffic_delta;
                putFloat(excKey, excVal);
            }
        }
        // The delta goes to TimerReporter even when it is zero or negative; only the exc total is
        // guarded.
        playerStats.setTraffic(traffic_delta);
        putFloat("traffic_total", trafficMb);

    }

    /**
     * True only while audio is playing and it cannot be heard: either both channel volumes are 0,
     * or a channel is up but the system stream volume is 0. Without a context reference the answer
     * is false.
     */
    private boolean shouldCountExcTraffic() {
        boolean should = false;
        if (audioPlaying) {
            if (leftVolume > 0 || rightVolume > 0) {
                if (contextRef == null) {
                    return should;
                }
                Context context = contextRef.get();
                if (context != null) {
                    // The "audio" service is cast to AudioManager to read that stream volume.
                    AudioManager audioManager = (AudioManager) SensitiveApiGuard.getSystemService(context, "audio");
                    int streamVolume = audioManager.getStreamVolume(3);
                    if (streamVolume <= 0) {
                        should = true;
                    }
                }
            } else {
                should = true;
            }
        }
        return should;
    }

    /**
     * Reads three player properties and the track bundle through one properties holder, then
     * copies them into the report. Call it before reportFinal so the final event carries the
     * values.
     */
    public void prepareReport(TronMediaPlayer player) {
        PlayerProperties parameter = new CoreParameterProperties();
        if (player != null) {
            parameter.setLong("int64_cur_audio_value", player.getPropertyLong(12162, 0)).
                    setInt("int32_video_decode", (int) player.getPropertyLong(20003, 0)).
                    setFloat("float_avg_tcp_speed", player.getPropertyFloat(12142, 0)).
                    setObject("obj_track_bundle", player.getTrackerBundle());
        }

        PlayerLogger.i(TAG, reportId, "FINAL_REPORT_VAL end");

        if (isLiveScenario()) {
            // The raw TCP speed is divided by 1024 before storing. This step and the traffic
            // refresh run only for live scenarios.
            putFloat("avg_tcp_speed", parameter.getFloat("float_avg_tcp_speed") / 1024);
            collectTraffic(player);
        }
        curAudioValue = parameter.getLong("int64_cur_audio_value");
        putFloat("codec_type", parameter.getInt("int32_video_decode"));

        Bundle data = (Bundle)parameter.getObject("obj_track_bundle");
        if (data != null) {
            // The native string is placed in front of the existing ab_test. Native "X:1_" and
            // stored "IVW:0_MDG:1_" give "X:1_IVW:0_MDG:1_". The key is then removed from the
            // bundle so the loop below does not overwrite the merged value.
            if (data.containsKey("native_concated_ab_test")) {
                String fancyAB = data.getString("native_concated_ab_test", "");
                String originalAB = stringReport.get("ab_test");
                if (originalAB != null) {
                    fancyAB = fancyAB + originalAB;
                }
                putString("ab_test", fancyAB);
                data.remove("native_concated_ab_test");
            }
            // Must run before the copy loop so that summed keys are in sumValues when the loop
            // decides what to skip.
            sumBundle(data);
            PlayerLogger.i(TAG, reportId, "sumData end trackBundle size: " + data.size());
            // Long values become floats, Float values may be merged with carried sums, and String
            // values go through putString. Values of any other type are not copied.
            for (String key : data.keySet()) {
                Object value = data.get(key);
                if (value instanceof Long) {
                    putFloat(key, ((Long)value).longValue());
                } else if (value instanceof Float) {
                    if (InnerPlayerGreyUtil.ENABLE_USE_PLAYCONTROLLERMANAGER) {
                        // With summing on, sum keys are skipped here because sumBundle already
                        // holds their totals. Otherwise sumFloat folds in any carried total.
                        if (!this.sumEnabled || !this.sumValues.containsKey(key)) {
                            putFloat(key, sumFloat(data, key, ((Float) value).floatValue()));
                        }
                    } else {
                        putFloat(key, ((Float) value).floatValue());
                    }
                    // These three fields keep the raw bundle value, not the summed one.
                    if ("first_video_frame_rendering_duration".equals(key)) {
                        this.firstRenderDuration = ((Float) value).floatValue();
                    } else if ("fst_really_start_dur".equals(key)) {
                        this.firstReallyStartDuration = ((Float) value).floatValue();
                    } else if ("playing_duration".equals(key)) {
                        this.playingDurationValue = ((Float) value).floatValue();
                    }
                } else if (value instanceof String) {
                    putString(key, (String) value);
                }
            }
        }

        PlayerLogger.i(TAG, reportId, "reportBefore end");
    }

    /**
     * Adds each Float-typed sum key in the bundle to its running total. avg_bitrate is then
     * bytes*8/duration/1000: 250000 and 10000 give 0.2. A zero duration leaves avg_bitrate
     * unchanged.
     */
    private void sumBundle(Bundle bundle) {
        if (!InnerPlayerGreyUtil.ENABLE_USE_PLAYCONTROLLERMANAGER) {
            return;
        }
        if (!this.sumEnabled) {
            return;
        }
        if (bundle == null) {
            return;
        }
        Set<String> bundleKeys = bundle.keySet();
        for (String sumKey : sumKeys) {
            if (!bundleKeys.contains(sumKey)) {
                continue;
            }
            if (!(bundle.get(sumKey) instanceof Float)) {
                continue;
            }
            float val = bundle.getFloat(sumKey);
            if (sumValues.containsKey(sumKey)) {
                val += sumValues.get(sumKey);
            }
            sumValues.put(sumKey, val);
            PlayerLogger.i(TAG, reportId, "sumData "+sumKey + " " + val);
        }
        if (sumValues.containsKey("total_audio_duration") &&
                sumValues.containsKey("total_pkt_byte_size")) {
            float totalAudioDuration = sumValues.get("total_audio_duration");
            float totalPktByteSize = sumValues.get("total_pkt_byte_size");
            if (totalAudioDuration != 0) {
                float totalAvgBitRate = totalPktByteSize * 8.f / totalAudioDuration / 1000;
                sumValues.put("avg_bitrate", totalAvgBitRate);
            }
        }
    }

    /**
     * With summing off, a carried total is added once and then removed, so the next report starts
     * from the bundle value alone. Keys outside sumKeys pass through as they are.
     */
    private float sumFloat(Bundle bundle, String key, float current) {
        if (!InnerPlayerGreyUtil.ENABLE_USE_PLAYCONTROLLERMANAGER) {
            return current;
        }
        if (!this.sumEnabled) {
            // Recomputes avg_bitrate from the carried totals plus this bundle's values;
            // Bundle.getFloat gives 0 for missing keys. The carried entries are removed only when
            // the combined duration is nonzero.
            if ("avg_bitrate".equals(key) && bundle != null) {
                if (sumValues.containsKey("total_audio_duration") &&
                        sumValues.containsKey("total_pkt_byte_size")) {
                    float totalPktByteSize = sumValues.get("total_pkt_byte_size") + bundle.getFloat("total_pkt_byte_size");
                    float totalAudioDuration = sumValues.get("total_audio_duration") + bundle.getFloat("total_audio_duration");
                    PlayerLogger.i(TAG, reportId, "key: " + "total_pkt_byte_size" + " sumVal: " + sumValues.get("total_pkt_byte_size") + " curVal: " + bundle.getFloat("total_pkt_byte_size"));
                    PlayerLogger.i(TAG, reportId, "key: " + "total_audio_duration" + " sumVal: " + sumValues.get("total_audio_duration") + " curVal: " + bundle.getFloat("total_audio_duration"));
                    if (totalAudioDuration != 0) {
                        sumValues.remove("total_pkt_byte_size");
                        sumValues.remove("total_audio_duration");
                        sumValues.remove("avg_bitrate");
                        return totalPktByteSize * 8.f / totalAudioDuration / 1000;
                    }
                }
                return current;
            }
            for (String sumKey : sumKeys) {
                if (!sumKey.equals(key)) {
                    continue;
                }
                if (sumValues.containsKey(key)) {
                    float old = sumValues.get(key);
                    PlayerLogger.i(TAG, reportId, "key: " + key + " sumVal: " + old + " curVal: " + current);
                    current += old;
                    sumValues.remove(key);
                }
                return current;
            }
            return current;
        } else {
            return current;
        }
    }

    /**
     * Copies the fields chosen by ReportHelper.ReportKeys into new maps and adds the latest delay,
     * stall and audio values, so TimerReporter gets a snapshot instead of the live maps.
     */
    public void reportVideoEvent(TronMediaPlayer mediaPlayer) {
        if (reported) {
            return;
        }
        if (reportTiming && (isLiveScenario() || InnerPlayerGreyUtil.enableVideoEventReport)) {
            HashMap<String, String> tempMapString = new HashMap<>();
            HashMap<String, Float> tempMapFloat = new HashMap<>();
            ReportHelper.ReportKeys.copyStringFields(stringReport, tempMapString);
            ReportHelper.ReportKeys.copyMetricFields(floatReport, tempMapFloat);

            tempMapFloat.put("send_delay", Float.valueOf(sendDelay));
            tempMapFloat.put("latency", Float.valueOf(latency));
            tempMapFloat.put("play_delay", Float.valueOf(playDelay));
            tempMapFloat.put("stall_count", Float.valueOf(stallCount));
            tempMapFloat.put("cur_audio_value", Float.valueOf(curAudioValue));

            playerStats.reportPlayerStats(mediaPlayer, tempMapString, tempMapFloat);
        }
    }

    /**
     * Scenario 0 or 2 counts as live. 1, 3 or a missing entry (for example right after reset) does
     * not.
     */
    public boolean isLiveScenario() {
        Float scenario = floatReport.get("play_scenario");
        return scenario != null &&
                scenario.floatValue() != 1.0f &&
                scenario.floatValue() != 3.0f;
    }

    /**
     * Live scenarios report every event type. Otherwise only types 16 and 18 are sent, unless
     * video event reporting is enabled.
     */
    public void reportEvent(int eventType) {
        if (!reported && reportPlayerEvent) {
            if (isLiveScenario()) {
                eventLogger.reportEvent(eventType, stringReport, floatReport, eventStartTimes);
            } else {
                if (InnerPlayerGreyUtil.enableVideoEventReport || eventType == 16 || eventType == 18) {
                    eventLogger.reportEvent(eventType, stringReport, floatReport, eventStartTimes);
                }
            }
        }
    }

    /**
     * Merges the pending values, computes derived ones, fires the last timer and video event, and
     * sends the tracking event. All of this must happen before reported is set, because each of
     * those steps returns early once it is set.
     */
    public void reportFinal() {
        if (reported) {
            return;
        }
        if (triedPlayerTypes != null && !TextUtils.isEmpty(triedPlayerTypes)) {
            stringReport.put("tried_player_type", triedPlayerTypes.toString());
        }
        // Pulls in the latest memory snapshot, which may come from another instance's task.
        if (sharedFloatValues != null && (sharedFloatValues.size() > 0)) {
            Set<HashMap.Entry<String, Float>> entries = sharedFloatValues.entrySet();
            for (HashMap.Entry<String, Float> entry : entries) {
                putFloat(entry.getKey(), entry.getValue());
            }
        }
        if (InnerPlayerGreyUtil.REPORTFIX) {
            float stallduration;
            float playingduration;
            boolean hasPlayingDuration = floatReport.containsKey("playing_duration");
            boolean hasStallDuration = floatReport.containsKey("stall_duration");
            boolean hasStallDurationRatio = floatReport.containsKey("stall_duration_ratio");
            // All three keys must be present. Stall 2000 over playing 40000 gives 0.05. A
            // non-positive or missing value gives 0.
            if (hasPlayingDuration && hasStallDuration && hasStallDurationRatio) {
                Float playingDurationFloat = floatReport.get("playing_duration");
                Float stallDurationFloat = floatReport.get("stall_duration");
                if (playingDurationFloat == null || stallDurationFloat == null) {
                    putFloat("stall_duration_ratio", (float) 0);
                } else {
                    stallduration = stallDurationFloat.floatValue();
                    playingduration = playingDurationFloat.floatValue();
                    float p = stallduration <= 0 || playingduration <= 0 ? 0 : stallduration / playingduration;
                    putFloat("stall_duration_ratio", p);
                }
            } else {
                putFloat("stall_duration_ratio", (float) 0);
            }
        }
        // Read before the try block so the event id below uses the scenario as it stood at this
        // point.
        Float scenario = floatReport.get("play_scenario");
        float curAudio = curAudioValue;
        this.putFloat("cur_audio_value", curAudio);
        this.putFloat("player_ins_cnt", instanceCount.get());
        if (InnerPlayerGreyUtil.ENABL_PLAYCONTROLLERMANAGER_REPORT_DATA) {
            this.putFloat("playcontroller_count", playerStats.getPlayControllerCount());
        }
        // Lets EventReporter write its averages into the float map before it is logged and sent.
        eventLogger.fillAverages(floatReport);

        // Must run while reported is still false, or the span would be dropped.
        stopTimer("t_pc_stop");
        try {
            if (firstLaunch) {
                floatReport.put("is_cold_start", 1.0f);
                firstLaunch = false;
            }
            if (coldStartPending && !isLiveScenario()) {
                stringReport.put("first_video_cold_start", "1");
                stringReport.put("first_video_timeline", buildTimeline());
                coldStartPending = false;
            }
            if(InnerPlayerGreyUtil.REPORTFIX){
                float rebuildFlag = rebuilt?1.0f:0.0f;
                putFloat("rebuild_flag", rebuildFlag);
            }

            PlayerLogger.i(TAG, reportId, "float report map is " + floatReport);
            PlayerLogger.i(TAG, reportId, "string report map is " + stringReport);

            long eventId = 10029L;
            // Scenarios 0 and 2 use event 10225; all others, including a missing scenario, use
            // 10029.
            if (scenario != null && (scenario.floatValue() == 0.0f || scenario.floatValue() == 2.0f)) {
                eventId = 10225L;
            }
            reportVideoEvent(null);
            reportEvent(11);
            TrackerToolShell.getInstance().trackEvent(eventId, stringReport, floatReport);
            // Set only after trackEvent returns. A Throwable leaves it false so a later call can
            // send again, though the static cold-start flags stay cleared.
            reported = true;
        } catch (Throwable e) {
            PlayerLogger.e(TAG, reportId, e.toString());
        }
    }

    /**
     * Runs at construction and on every reset, so each session gets a fresh play_id.
     */
    private void initDefaults() {
        putFloat("playing_duration", 0);
        putFloat("old_stall_duration", 0);
        putString("play_id", ReportHelper.buildSessionId());
        putString("ab_test", buildAbTestString());
    }

    /**
     * Produces strings such as "IVW:1_MDG:0_", each flag ending in an underscore.
     */
    private String buildAbTestString() {
        return formatFlag("IVW", PlayerDNSProxy.isUseIPV6OnWifi())
                + buildAbFlag(
                "MDG",
                "ab_player_downgrade_v4_5910",
                false
        );
    }

    private String buildAbFlag(String expName, String flagName, boolean defaultValue) {
        return formatFlag(expName, InnerPlayerGreyUtil.isAB(flagName, defaultValue));
    }

    private String formatFlag(String name, boolean enabled) {
        return name + ":" + (enabled ? 1 : 0) + "_";
    }

    /**
     * Wipes the report for a new session and keeps only business_context. play_scenario and
     * SDK_VERSION are not re-seeded, so isLiveScenario reads false until play_scenario is set
     * again. The latest delay values, the queues, the timeline and the three duration fields are
     * left as they are.
     */
    public void reset() {
        this.playerStats.resetTraffic();
        this.reported = false;
        this.stallCount = 0;
        this.businessContext = stringReport.get("business_context");
        this.stringReport.clear();
        this.floatReport.clear();
        this.eventStartTimes.clear();
        this.sumValues.clear();
        this.triedPlayerTypes = null;
        this.loopCount = 0L;
        this.lastStallValue = 0f;
        this.latencyAvg = 0;
        this.latencyMax = 0;
        this.latencyMin=Integer.MAX_VALUE;
        this.sendDelayAvg = 0;
        this.sendDelayMax = 0;
        this.sendDelayMin = Integer.MAX_VALUE;
        this.playDelayAvg=0;
        this.playDelayMax=0;
        this.playDelayMin=Integer.MAX_VALUE;
        this.sampleCount=0;
        this.curAudioValue=0;
        if (!TextUtils.isEmpty(businessContext)) {
            stringReport.put("business_context", businessContext);
        }
        initDefaults();
    }

    /**
     * Brings the three prepareReport duration fields back to the -1 "unset" value.
     */
    public void resetDurations() {
        this.firstRenderDuration = -1;
        this.firstReallyStartDuration = -1;
        this.playingDurationValue = -1;
    }

    /**
     * Reopens writes without clearing anything, so a later reportFinal sends the same maps plus
     * whatever was added since.
     */
    public void resume() {
        this.reported = false;
    }

    public int getReportInterval() {
        return playerStats.getReportInterval();
    }

    public void setVolume(float left, float right) {
        this.leftVolume = left;
        this.rightVolume = right;
    }

    /**
     * Held weakly so the reporter does not keep the context alive; shouldCountExcTraffic then sees
     * null and returns false.
     */
    public void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public void clearContext() {
        if (contextRef != null) {
            contextRef.clear();
        }
    }

    /**
     * Reopens the report and removes the error keys so a retried playback can report without the
     * earlier error.
     */
    public void resetError() {
        this.reported = false;
        clearErrorKeys();
    }

    /**
     * Closes an open old_stall_duration span and adds it to the stored total, the same way
     * endStall does.
     */
    public void checkStallOnError() {
        if (reported) {
            return;
        }
        boolean started = eventStartTimes.containsKey("old_stall_duration");
        if (!started) {
            return;
        }
        long now = System.currentTimeMillis();
        long duration = now - eventStartTimes.get("old_stall_duration");
        PlayerLogger.i(TAG, reportId, "checkStallWhenError: " + "old_stall_duration" + " event duration is " + duration);
        eventStartTimes.remove("old_stall_duration");

        float result = duration;
        float r = getFloatValue("old_stall_duration");
        if (r != 0) {
            result = r + duration;
        }
        putFloat("old_stall_duration", result);
        PlayerLogger.i(TAG, reportId, "checkStallWhenError setStallEnd lastDuration:" + r + "duration:" + duration);
    }

    /**
     * Records only while the cold-start timeline is pending and the scenario is not live. The
     * first timestamp for a key is kept and later ones are ignored.
     */
    public void addTimeline(String key, long timestamp) {
        if (!(coldStartPending && !isLiveScenario())) {
            return;
        }
        synchronized (this) {
            for (int i = 0; i < timelineEvents.size(); i++) {
                if (TextUtils.equals(timelineEvents.get(i).first, key)) {
                    return;
                }
            }
            timelineEvents.add(new Pair<>(key, timestamp));
        }
    }

    /**
     * Sorts by timestamp, then by key read as an integer when timestamps tie, so tied keys must be
     * numeric strings. Only the first entry keeps its absolute time; the rest show offsets from
     * it. ("3",1500), ("1",1000), ("2",1000) become "1_1000|2_0|3_500".
     */
    private String buildTimeline() {
        if (timelineEvents.isEmpty()) {
            return "";
        }
        String timelineStr = "";
        synchronized (this) {
            Collections.sort(timelineEvents, new Comparator() {
                @Override
                public int compare(Object a, Object b) {
                    Pair<String, Long> pairA = (Pair<String, Long>) a;
                    Pair<String, Long> pairB = (Pair<String, Long>) b;
                    if (!pairA.second.equals(pairB.second)) {
                        return (int) (pairA.second - pairB.second);
                    } else {
                        return Integer.parseInt(pairA.first) - Integer.parseInt(pairB.first);
                    }
                }
            });
            StringBuilder builder = new StringBuilder();
            builder.append(timelineEvents.get(0).first).append(TIMERANK_SEPARATOR).append(timelineEvents.get(0).second);
            for (int i = 1; i < timelineEvents.size(); i++) {
                builder.append(TIMELINE_SEPARATOR)
                        .append(timelineEvents.get(i).first)
                        .append(TIMERANK_SEPARATOR)
                        .append(timelineEvents.get(i).second.longValue() - timelineEvents.get(0).second.longValue());
            }
            timelineStr = builder.toString();
        }
        return timelineStr;
    }

    /**
     * Paired with stopPlayControllerReport; the count is sent at final report as
     * playcontroller_count.
     */
    public void startPlayControllerReport() {
        if (InnerPlayerGreyUtil.ENABL_PLAYCONTROLLERMANAGER_REPORT_DATA) {
            playerStats.incrementPlayControllers();
        }
    }

    public void stopPlayControllerReport() {
        if (InnerPlayerGreyUtil.ENABL_PLAYCONTROLLERMANAGER_REPORT_DATA) {
            playerStats.decrementPlayControllers();
        }
    }

    /**
     * Cancels any earlier scheduled snapshot first, so one reporter has at most one task handle at
     * a time.
     */
    public void startMemReport() {
        if (memFuture != null) {
            memFuture.cancel(true);
        }
        this.memFuture = ThreadPoolManager.getInstance().getReservedExecutor().scheduleTask(ThreadBiz.AVSDK, "InnerPlayController#reportMem", memReportRunnable);
    }

    /**
     * A pending updater is taken off the main queue and the field is cleared.
     */
    public void stopMemReport() {
        if (this.memFuture != null) {
            // cancel(true) can interrupt a snapshot that is already running.
            memFuture.cancel(true);
        }
        synchronized (this) {
            if (this.memReportTask != null) {
                ThreadPoolManager.getInstance().removeMainTask(memReportTask);
                this.memReportTask = null;
            }
        }
    }

    /**
     * Returns -1 until prepareReport sees a Float playing_duration, and again after
     * resetDurations.
     */
    public float getPlayingDuration() {
        return playingDurationValue;
    }

    /**
     * Runs on the main thread and replaces the static map reference outright instead of merging
     * into it.
     */
    private class MapUpdater implements Runnable {
        private HashMap<String, Float> map;

        public MapUpdater(HashMap<String, Float> map) {
            this.map = map;
        }

        @Override
        public void run() {
            if (map != null) {
                sharedFloatValues = map;
            }
        }
    }

}
