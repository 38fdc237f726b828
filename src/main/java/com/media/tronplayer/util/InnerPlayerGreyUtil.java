/*
 * Reads experiment switches that gate player features. isAB parses an ExpConfigShell string with
 * Boolean.parseBoolean on every call, while isABWithMemCache keeps the first answer per key in
 * sABMap and returns it thereafter, until mockClearCache empties the map. The static fields are
 * computed once, in declaration order, when the class initializes, so later config changes do not
 * reach them. Many enable methods AND several switches together, so a feature is on only when the
 * switches it depends on are on as well.
 */
package com.media.tronplayer.util;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;

import java.util.concurrent.ConcurrentHashMap;

public class InnerPlayerGreyUtil {
    public static final String TAG = "InnerPlayerGreyUtil";

    /**
     * parseBoolean accepts only "true" in any letter case; every other string, including the
     * "false" default for a missing key, gives false.
     */
    private static final boolean ENABLE_USE_NEW_THREADPOOL_NEWHANDLER = Boolean.parseBoolean(ExpConfigShell.getInstance().getString("ab_use_new_threadpool_newhandler_5950", "false"));
    
    public static final boolean ENABLE_USE_PLAYCONTROLLERMANAGER = Boolean.parseBoolean(ExpConfigShell.getInstance().getString("ab_use_plcm_0611", "false"));
    public static final boolean ENABL_PLAYCONTROLLERMANAGER_REPORT_DATA = Boolean.parseBoolean(ExpConfigShell.getInstance().getString("ab_use_plcm_report_data_0613", "false"));
    /**
     * The config string is converted to an int with 15000 passed as the fallback; the player limit
     * below uses 7 the same way.
     */
    public static final int PLAYCONTROLLERMANAGER_PAUSE_TIME_LIMIT = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getString("ab_use_plcm_pause_time_limit", "15000"), 15000);
    public static final int PLAYCONTROLLERMANAGER_PLAYER_LIMIT = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getString("ab_use_plcm_player_limit", "7"), 7);
    
    /**
     * Must stay declared above the fields that call isABWithMemCache: static initializers run in
     * textual order, so a field placed before this one would call into the cache while sABMap is
     * still null.
     */
    private static ConcurrentHashMap<String, Boolean> sABMap = new ConcurrentHashMap<>();

    public static final boolean enablePreCreateMediaCodec = isAB("ab_pre_create_mediacodec", false);
    public static final boolean enablePreCreateMediaCodecEveryTime = isAB("ab_enable_pre_create_mediacodec_everytime_0621", false);

    /**
     * Evaluated once at class load; reading it later does not query the config again.
     */
    public static boolean enableVideoEventReport = isABWithMemCache("ab_video_event_report_6300", false);

    public static boolean REPORT_GL_ERROR = isABWithMemCache("gl_error_check_and_report_0636", false);

    public static boolean RELEASESNAPOPT = isABWithMemCache("ab_release_snap_opt_0640", false);

    public static boolean PRELOAD_ENABLE_HTTPS = isABWithMemCache("ab_tcppreconnect_https_6430", false);

    /**
     * True when either its own switch is on or enableReportModuleOpt holds, which in turn needs
     * the bundle recycle switch.
     */
    public static boolean REPORTMODULE = isABWithMemCache("ab_report_module_0640", false) || enableReportModuleOpt();

    public static boolean REPORTFIX = isABWithMemCache("ab_report_fix_0645", false);

    public static final boolean DEMO_UNIT_TEST = isABWithMemCache("demo_unit_test", false);

    public static boolean isFlowControl(String key, boolean defaultVal) {
        // 业务player_cache_v2不做流控
        if(TextUtils.equals(key, "ab_player_cache_v2_5551")) {
            return true;
        } else {
            return FeatureSwitchShell.getInstance().getBoolean(key, defaultVal);
        }
    }

    /**
     * Synchronized so the lookup and the put happen as one step per key. The default from the
     * first call for a key is what gets cached: with no config, ("k", true) caches true, and a
     * later ("k", false) still returns true.
     */
    public static synchronized boolean isABWithMemCache(String key, boolean defaultVal) {
        Boolean val = sABMap.get(key);
        if (val == null) {
            val = isAB(key,defaultVal);
            sABMap.put(key,val);
        }
        return val;
    }

    public static boolean isAB(String key, boolean defaultVal) {
        // The default is passed as the string "true" or "false", so a missing key parses back to
        // defaultVal.
        return Boolean.parseBoolean(ExpConfigShell.getInstance().getString(key, "" + defaultVal));
    }
    
    public static final String ENABLE_START_ON_PREPARED = "ab_enable_start_on_prepared_5850";

    public static boolean enableStartOnPrepared() {
        return isABWithMemCache(ENABLE_START_ON_PREPARED,false);
    }

    public static boolean enableUseNewThreadpoolNewHandler() {
        return ENABLE_USE_NEW_THREADPOOL_NEWHANDLER;
    }

    public static boolean enableVideoEnhance(String bizName) {
        return isABWithMemCache(bizName,false);
    }

    public static boolean enableVideoSr(String bizType, String bizAction) {
        // Each bizType and bizAction pair forms its own key between a fixed prefix and suffix, so
        // each pair is cached separately.
        return isABWithMemCache("pinduoduo_Android." + bizType + "." + bizAction + "." +  "enable_video_sr_6550", false);
    }

    public static boolean enableDataSourceOpt() {
        // REPORTMODULE was fixed at class load; clearing the cache does not change its part of
        // this result.
        return isABWithMemCache("ab_datasource_opt_0646", false) && REPORTMODULE ;
    }

    public static boolean enableVideoStateOpt() {
        return isABWithMemCache("ab_videostate_opt_0647", false) && enableBundleRecycleOpt(); // state 依赖 bundle
    }

    public static boolean enableOnPreparedOpt() {
        // Requires REPORTMODULE and the video state switch, which itself requires the bundle
        // recycle switch.
        return isABWithMemCache("ab_onprepared_opt_0647", false) && REPORTMODULE && enableVideoStateOpt();
    }

    public static boolean enableFilterDiffCoreCallback() {
        return isABWithMemCache("ab_enable_filter_diff_core_callback_0647", false);
    }

    public static boolean enableNativeMessageOpt() {
        return isABWithMemCache("ab_enable_native_message_opt_0648", false) && REPORTMODULE && enableVideoStateOpt();
    }

    public static boolean enableBundleRecycleOpt() {
        return isABWithMemCache("ab_enable_bundle_recycle_opt_0648", false);
    }

    public static boolean enablePropertyModuleOpt() {
        return isABWithMemCache("ab_enable_property_module_0649", false);
    }

    public static boolean enableAudioManagerModuleOpt() {
        return isABWithMemCache("ab_enable_audiomanager_module_0649", false);
    }

    // 清空缓存
    public static void mockClearCache() {
        // Later isABWithMemCache calls reread the config, but the static fields above keep their
        // class-load values.
        sABMap.clear();
    }

    public static boolean enableProgressModuleOpt() {
        return isABWithMemCache("ab_enable_progress_module_opt_0650", false) && enableNativeMessageOpt();
    }

    public static boolean enableReportModuleOpt() {
        return isABWithMemCache("ab_report_module_opt_0650", false) && enableBundleRecycleOpt();
    }

    public static boolean enableExceptionModuleOpt() {
        // Needs its own switch, video state (and so bundle recycle) and the report module opt
        // switch.
        return isABWithMemCache("ab_enable_exception_module_opt_0650", false) && enableVideoStateOpt() && enableReportModuleOpt();
    }

    public static boolean enableErrorModuleOpt() {
        return isABWithMemCache("ab_enable_error_module_opt_0650", false) && enableVideoStateOpt() && enableReportModuleOpt();
    }

    public static boolean enableTargetStateOpt() {
        return isABWithMemCache("ab_enable_target_state_opt_0651", false);
    }

    public static boolean enableExceptionOpt() {
        return isABWithMemCache("ab_exception_opt_0655", false);
    }

}
