/*
 * Answers configuration and reporting requests carried in a Bundle: onNativeInvoke dispatches on a
 * CommonApiType code, reads its inputs from the bundle and writes results back into the same
 * bundle, returning true when a branch counts the request as handled. Config strings come from
 * getConfig, which walks from business-specific keys down to player_base defaults.
 * getModelPerformanceLevel maps the SDK level to a performance tier using thresholds read through
 * getConfig, and keeps the result in a static field so the config is read only on the first call.
 */
package com.media.tronplayer.util;

import android.net.Proxy;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.media.tronplayer.net.PlayerDNSProxy;
import com.media.tronplayer.net.PlayerNetManager;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.services.TimeStampShell;
import com.valdanor.pdd_av_foundation.services.TrackerToolShell;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.LoggerFacade;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class TronNativeUtils {
    private static final String TAG = "TronNativeUtils";
    /**
     * Request codes matched in onNativeInvoke; 7 has no constant, so a request with it falls
     * through to the final false.
     */
    interface CommonApiType {
        int COMMON_API_GET_NET_CONFIG = 1;
        int COMMON_API_GET_AB = 2;
        int COMMON_API_IS_ENABLE_IPV6 = 3;
        int COMMON_API_REPORT_ERR = 4;
        int COMMON_API_GET_NET_TIME = 5;
        int COMMON_API_GREY_TRANSPORT = 6;
        int COMMON_API_GET_CONSUME_AUDIO_CONFIG = 8;
        int COMMON_API_GET_MODEL_CONFIG = 9;
        int COMMON_API_GET_MODEL_PERFORMANCE_LEVEL = 10;
        int COMMON_API_GET_VOLANTIS_CONFIG = 11;
        int COMMON_API_GET_EXP_CONFIG = 12;
        int COMMON_API_GET_NET_TYPE = 13;
        int COMMON_API_GET_MODEL_LEVEL = 14;
        int COMMON_API_SHOW_DEBUG_TOAST = 15;
        int COMMON_API_GET_USER_AGENT = 16;
        int COMMON_API_IS_USING_PROXY = 17;
        int COMMON_API_REPORT_SOCKET_CONN = 18;
        int COMMON_API_REPORT_SOCKET_IO = 19;
        int COMMON_API_CDN_SPEED_LIMIT_INFO = 20;
        int COMMON_API_SYSTEMCLOCK_ELAPSEDREALTIME = 21;
        int COMMON_API_REVIVE = 22;
        int COMMON_API_DISK_SAVE = 23;
        int COMMON_API_DISK_GET = 24;
    }

    /**
     * Keeps the first non-empty of four lookups. For bizGroup "live", subBiz "room", config "buf":
     * the prefixed keys ending "live.buf_room" and "live.buf" through getString, then
     * "live.buf_room" and "live.buf" through getStringWithFallback.
     */
    private static String getBizConfig(String bizGroup, String subBiz, String config) {
        String result;
        result = ExpConfigShell.getInstance().getString("pinduoduo_Android." + bizGroup + "." + config + "_" + subBiz, "");
        if (TextUtils.isEmpty(result)) {
            result = ExpConfigShell.getInstance().getString("pinduoduo_Android." + bizGroup + "." + config, "");
        }

        if (TextUtils.isEmpty(result)) {
            result = ExpConfigShell.getInstance().getStringWithFallback(bizGroup + "." + config + "_" + subBiz, "");
            if (TextUtils.isEmpty(result)) {
                result = ExpConfigShell.getInstance().getStringWithFallback(bizGroup + "." + config, "");
            }
        }
        return result;
    }

    /**
     * Same two-step lookup for the player_base group, without a sub-business key.
     */
    private static String getDefaultConfig(String config) {
        String result = ExpConfigShell.getInstance().getString("pinduoduo_Android." + "player_base" + "." + config, "");
        if (TextUtils.isEmpty(result)) { // 默认配置
            result = ExpConfigShell.getInstance().getStringWithFallback("player_base" + "." + config, "");
        }

        return result;
    }

    /**
     * An empty or null business result falls through to the player_base default, so business keys
     * override it.
     */
    public static String getConfig(String bizGroup, String subBiz, String config) {
        String result;
        result = getBizConfig(bizGroup, subBiz, config);

        if (TextUtils.isEmpty(result)) {
            result = getDefaultConfig(config);
        }

        return result;
    }

    /**
     * Reads biz_id, sub_biz_id and func_name, and for net config appends the current network type
     * name, e.g. func_name "buf" becomes "buf_" plus that name. Returns true for any non-null
     * bundle, so an empty result is still stored as config_json and counted as handled.
     */
    private static boolean setConfigForBundle(int nativeType, Bundle eventBundle, String logTag) {
        if (eventBundle == null) return false;
        String bizType = eventBundle.getString("biz_id");
        String bizName = eventBundle.getString("sub_biz_id");
        String configKey = eventBundle.getString("func_name");
        if (nativeType == CommonApiType.COMMON_API_GET_NET_CONFIG) {
            configKey += "_" + PlayerNetManager.getInstance().getNetTypeName();
        }
        LoggerFacade.getInstance().info(TAG, logTag + " " + bizType + " " + bizName + " func " + configKey);

        String result = getConfig(bizType, bizName, configKey);
        if (result != null) {
            eventBundle.putString("config_json", result);
        }

        return true;
    }


    private static boolean onNativeInvoke(int nativeType, Bundle eventBundle) {
        if (nativeType == CommonApiType.COMMON_API_GET_NET_CONFIG) {
            if (setConfigForBundle(nativeType, eventBundle, "getNetConfig")) {
                return true;
            }
        } else if(nativeType == CommonApiType.COMMON_API_GET_CONSUME_AUDIO_CONFIG) {
            if (setConfigForBundle(nativeType, eventBundle, "getConsumeAudioConfig")) {
                return true;
            }
        } else if (nativeType == CommonApiType.COMMON_API_GET_MODEL_CONFIG) {
            if (setConfigForBundle(nativeType, eventBundle, "getModelConfig")) {
                return true;
            }
        } else if (nativeType == CommonApiType.COMMON_API_GET_AB) {
            if (eventBundle == null) return false;
            String bizKey = eventBundle.getString("ab_key");
            // Flags arrive as ints; values above 0 mean true, and missing keys read as 0.
            boolean def_result = eventBundle.getInt("default_val", 0) > 0 ? true : false;
            boolean isExp = eventBundle.getInt("is_exp", 0) > 0 ? true : false;
            boolean isProcSame = eventBundle.getInt("is_proc_same", 0) > 0 ? true : false;
            boolean ab;
            // is_proc_same takes precedence over is_exp: the cached switch, else the uncached
            // experiment config, else FeatureSwitchShell. The answer goes back as ab_val 1 or 0.
            if (isProcSame) {
                ab = InnerPlayerGreyUtil.isABWithMemCache(bizKey, def_result);
            } else if (isExp) {
                ab = InnerPlayerGreyUtil.isAB(bizKey, def_result);
            } else {
                ab = FeatureSwitchShell.getInstance().getBoolean(bizKey, def_result);
            }
            eventBundle.putInt("ab_val", ab? 1: 0);

            return true;
        } else if (nativeType == CommonApiType.COMMON_API_REPORT_ERR) {
            if (eventBundle == null) return false;
            int errCode = eventBundle.getInt("err_code", 0);
            int specCase = eventBundle.getInt("spec_case", 0);
            // An err_code of 0 reports nothing but still returns true. A non-zero spec_case routes
            // to the special-case handler, passing extra_info only when it is non-empty.
            if (errCode != 0) {
                if (specCase != 0) {
                    String extraInfo = eventBundle.getString("extra_info");
                    if (!TextUtils.isEmpty(extraInfo)) {
                        PlayerNetManager.getInstance().handleErrWithSpecCase(errCode, specCase, extraInfo);
                    } else {
                        PlayerNetManager.getInstance().handleErrWithSpecCase(errCode, specCase);
                    }
                } else {
                    PlayerNetManager.getInstance().handleError(errCode);
                }
            }
            return true;
        } else if (nativeType == CommonApiType.COMMON_API_REVIVE) {
            if (eventBundle == null) {
                return false;
            }
            int type = eventBundle.getInt("type", 0);
            // Type 0 lowers the IPv6 error count; this branch returns false on every path, even
            // after acting.
            if (type == 0) {
                PlayerNetManager.getInstance().decIPV6ErrCnt();
            }
            return false;
        } else if (nativeType == CommonApiType.COMMON_API_GET_NET_TIME) {
            if (eventBundle == null) {
                return false;
            } else {
                long timestamp = TimeStampShell.getInstance().getTimeStamp();
                eventBundle.putLong("ntpTime", timestamp);
                return true;
            }
        } else if (nativeType == CommonApiType.COMMON_API_GREY_TRANSPORT) {
            if (eventBundle == null) {
                return false;
            } else {
                // Thresholds come from the live.* keys, with 10000 and 20000 passed as fallbacks
                // to getInt.
                int errorTime = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getStringWithFallback("live.abnormal_checktime_when_error", "10000"), 10000);
                int completeTime = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getStringWithFallback("live.abnormal_checktime_when_complete", "20000"), 20000);
                eventBundle.putInt("CompleteThreshold", completeTime);
                eventBundle.putInt("ErrorThreshold", errorTime);
                return true;
            }
        } else if (nativeType == CommonApiType.COMMON_API_GET_MODEL_PERFORMANCE_LEVEL) {
            // A null bundle skips this branch's return and ends at the final false.
            if (eventBundle != null) {
                // Sent as the ordinal: UnKnown 0, Low 1, Medium 2, High 3.
                eventBundle.putInt("model_performance_level", getModelPerformanceLevel().ordinal());
                return true;
            }
        } else if (nativeType == CommonApiType.COMMON_API_GET_VOLANTIS_CONFIG) {
            if (eventBundle != null) {
                // configExpKey is prefixed with "player_base." and read with fallback; the next
                // branch reads the key as given through getString.
                String expKey = "player_base" + "." + eventBundle.getString("configExpKey");
                String strConfig = ExpConfigShell.getInstance().getStringWithFallback(expKey, "");
                if (strConfig != null) {
                    eventBundle.putString("config_json", strConfig);
                }
                return true;
            }
        } else if (nativeType == CommonApiType.COMMON_API_GET_EXP_CONFIG) {
            if (eventBundle != null) {
                String expKey = eventBundle.getString("configExpKey");
                String strConfig = ExpConfigShell.getInstance().getString(expKey, "");
                if (strConfig != null) {
                    eventBundle.putString("config_json", strConfig);
                }
                return true;
            }
        } else if (nativeType == CommonApiType.COMMON_API_GET_NET_TYPE) {
            // This branch and the ones below it, except the two socket reports, return true even
            // when the bundle is null.
            if (eventBundle != null) {
                eventBundle.putInt("type", PlayerNetManager.getInstance().getNetType());
            }
            return true;
        } else if (nativeType == CommonApiType.COMMON_API_GET_MODEL_LEVEL) {
            if (eventBundle != null) {
                eventBundle.putInt("type", getModelPerformanceLevel().ordinal());
            }
            return true;
        } else if (nativeType == CommonApiType.COMMON_API_SHOW_DEBUG_TOAST) {
            // Uses no bundle; it only removes the EXPTEST entry from AVCommonShell when
            // performance monitoring is enabled.
            if (PerfMonitorShell.getInstance().isEnabled()) {
                AVCommonShell.getInstance().remove("EXPTEST");
            }
            return true;
        } else if (nativeType == CommonApiType.COMMON_API_GET_USER_AGENT) {
            if (eventBundle != null) {
                eventBundle.putString("ua", PlayerNetManager.getInstance().getUserAgent());
            }
            return true;
        } else if (nativeType == CommonApiType.COMMON_API_IS_USING_PROXY) {
            if (eventBundle != null) {
                // Counts as proxied only when a default host is set and its port is positive.
                boolean isUsingProxy = Proxy.getDefaultHost() != null && Proxy.getDefaultPort() > 0;
                eventBundle.putInt("use_proxy", isUsingProxy ? 1 : 0);
            }
            return true;
        } else if (nativeType == CommonApiType.COMMON_API_REPORT_SOCKET_CONN) {
            if (eventBundle != null) {
                // Neither socket report branch returns true, so both end at the final false after
                // tracking.
                String url = eventBundle.getString("url");
                TrackerToolShell.getInstance().trackMessage(url);
                LoggerFacade.getInstance().info(TAG, "COMMON_API_REPORT_SOCKET_CONN " + eventBundle);
            }
        } else if (nativeType == CommonApiType.COMMON_API_REPORT_SOCKET_IO) {
            if (eventBundle != null) {
                TrackerToolShell.getInstance().trackBundle(eventBundle);
                LoggerFacade.getInstance().info(TAG, "COMMON_API_REPORT_SOCKET_IO " + eventBundle);
            }
        } else if (nativeType == CommonApiType.COMMON_API_CDN_SPEED_LIMIT_INFO) {
            // The bundle is passed as is, even when null.
            PlayerDNSProxy.getSpeedLimitInfo(eventBundle);
            return true;
        } else if (nativeType == CommonApiType.COMMON_API_SYSTEMCLOCK_ELAPSEDREALTIME) {
            if (eventBundle != null) {
                eventBundle.putLong("systemclock_elapsedrealtime", SystemClock.elapsedRealtime());
            }
            return true;
        } else if (nativeType == CommonApiType.COMMON_API_DISK_SAVE) {
            if (eventBundle != null) {
                // DISK_SAVE stores val under key; DISK_GET below writes it back into val, with an
                // empty string as the default when nothing was saved.
                String key = eventBundle.getString("key");
                String value = eventBundle.getString("val");
                AVCommonShell.getInstance().putString(key, value);
            }
            return true;
        } else if (nativeType == CommonApiType.COMMON_API_DISK_GET) {
            if (eventBundle != null) {
                String key = eventBundle.getString("key");
                eventBundle.putString("val", AVCommonShell.getInstance().getString(key, ""));
            }
            return true;
        }
        return false;
    }

    /**
     * Declaration order sets the ordinals written into bundles, so reordering the constants
     * changes the reported values.
     */
    public enum ModelPerformanceLevel {
        UnKnown,
        Low,
        Medium,
        High,
    }

    public final static ReentrantLock mAbTestOnceLock = new ReentrantLock();
    public static boolean setChangeReportKey = false;
    public static boolean abChangeReportKey = false;
    /**
     * Null until the first getModelPerformanceLevel call computes the level.
     */
    public static ModelPerformanceLevel sModelPerformanceLevel = null;

    public static ModelPerformanceLevel getModelPerformanceLevel() {
        if (sModelPerformanceLevel == null) {
            sModelPerformanceLevel = ModelPerformanceLevel.UnKnown;

            int low = 28;//AndroidP
            int medium = 29;//AndroidQ
            // With null bizGroup and subBiz, concatenation inserts the text "null", so keys ending
            // "null.division_model_level_param_null" are tried before the player_base default.
            String strConfig = getConfig(null, null, "division_model_level_param");
            // An empty config makes JSONObject throw JSONException, which keeps the 28 and 29
            // defaults.
            if (strConfig != null) {
                try {
                    JSONObject json = new JSONObject(strConfig);
                    int lowBase = json.optInt("model_low_level_base", 28);
                    int mediumBase = json.optInt("model_medium_level_base", 29);
                    // an inverted range leaves the defaults in place
                    if (lowBase <= mediumBase) {
                        low = lowBase;
                        medium = mediumBase;
                    }
                } catch (JSONException e) {
                    // malformed config keeps the defaults
                }
            }

            int sdk = Build.VERSION.SDK_INT;
            // Given low <= medium, the three branches cover every SDK level, so UnKnown is always
            // replaced. With defaults 28 and 29, SDK 28 gives Low, 29 Medium and 30 High; with
            // config 26 and 30, SDK 28 gives Medium.
            if (sdk <= low) {
                sModelPerformanceLevel = ModelPerformanceLevel.Low;
            } else if (sdk > low && sdk <= medium) {
                sModelPerformanceLevel = ModelPerformanceLevel.Medium;
            } else if (sdk > medium) {
                sModelPerformanceLevel = ModelPerformanceLevel.High;
            }

            // Logs the thresholds used, not the chosen level.
            LoggerFacade.getInstance().info(TAG, "performanceLevel low is " + low + " medium is " + medium);
        }
        return sModelPerformanceLevel;
    }
}
