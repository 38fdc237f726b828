/*
 * Builds one tracking event as a map of string fields through chained setters. report then merges
 * in app and device fields from buildCommonParams and any static shared fields, and posts them
 * with OkHttp without blocking. The body is key=value pairs joined by & and sent under the
 * application/json media type. The endpoint comes from ConfigManager: debug and release builds
 * read different keys and fall back to different defaults.
 */
package com.valdanor.tracking;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.melvetor.android.common.netinfo.NetworkUtils;
import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.network.ApiHttpClients;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.codec.DecodeUtils;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 数据上报
 */
public class EventTracker {

    /**
     * Holds the debug fallback URL, decoded when the interface is first initialised.
     */
    public interface DefaultUrls {
        String defaultUrl = new String(DecodeUtils.decode("aHR0cDovL2R1b3RrLnBkZC5uZXQvZC5naWY="));
    }

    /**
     * Static and set through setSharedParams, so it applies to reports from every instance; it is
     * merged last, so its entries override builder and common fields that share a key.
     */
    private static Map<String, String> sharedParams;

    /**
     * Per-event fields; a later call with the same key replaces the earlier value.
     */
    private Map<String, String> params;

    private EventTracker() {
        params = new HashMap<>();
    }

    public static EventTracker create() {
        return new EventTracker();
    }

    public EventTracker withPageSn(String pageSn) {
        params.put("page_sn", pageSn);
        return this;
    }

    public EventTracker withPageElSn(String pageElSn) {
        params.put("page_el_sn", pageElSn);
        return this;
    }

    public EventTracker withPageSection(String pageSection) {
        params.put("page_section", pageSection);
        return this;
    }

    public EventTracker withOp(String op) {
        params.put("op", op);
        return this;
    }

    public EventTracker withSubOp(String subOp) {
        params.put("sub_op", subOp);
        return this;
    }

    /**
     * Writes to the same map as the named setters, so put("op", ...) and withOp replace each
     * other's value.
     */
    public EventTracker put(String key, String value) {
        params.put(key, value);
        return this;
    }

    /**
     * Debug builds read track.track_debug_url with the decoded default; other builds read
     * track.track_release_url.
     */
    protected String getTrackUrl() {
        String url;
        if (PddApp.getInstance().isDebug()) {
            url = ConfigManager.getInstance().getConfiguration("track.track_debug_url", DefaultUrls.defaultUrl);
        } else {
            url = ConfigManager.getInstance().getConfiguration("track.track_release_url", "https://stats.example/d.gif");
        }
        return url;
    }

    public void report() {
        // This is the builder's own map, not a copy. The merged common and shared values stay in
        // it, so calling report twice on one instance sends them again with a new log_id.
        Map<String, String> reportParams = params;
        // Merge order settles conflicts: common fields overwrite builder fields with the same key,
        // and shared fields overwrite both.
        reportParams.putAll(buildCommonParams());
        if (sharedParams != null) {
            reportParams.putAll(sharedParams);
        }

        String url = getTrackUrl();
        String bodyString = encodeParams(reportParams);
        Logger2.debug("StatTracker", "report(params : %s)", bodyString);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyString);
        Request request = new Request.Builder().url(url).post(body).build();
        // enqueue returns at once; the outcome is only logged in the callbacks, which run on an
        // OkHttp worker thread.
        ApiHttpClients.getAppClient().newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Logger2.warn("StatTracker", "sendRequest error", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it.
                Logger2.info("StatTracker", "sendRequest, RET: %s",
                        response.body() == null ? "ERROR" : response.body().string());
            }
        });
    }

    /**
     * Keys are written as given and only values are URL-encoded, with a null value written as
     * empty; for example op "click" and q "a b" give "op=click&q=a+b", with pairs in map iteration
     * order.
     */
    private static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(e.getKey()).append("=").append(e.getValue() == null ? "" : URLEncoder.encode(e.getValue()))
                    .append("&");
        }
        // Drops the & left after the last pair; an empty map yields an empty string.
        if (sb.toString().endsWith("&")) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * log_id is a fresh random UUID on every call, so each report gets its own id.
     */
    private static Map<String, String> buildCommonParams() {
        Map<String, String> commonParams = new HashMap<>();
        commonParams.put("app_version", PddApp.getInstance().getAppVersion());
        commonParams.put("user_id", String.valueOf(PddApp.getInstance().getUserId()));
        commonParams.put("user_role", ""+ PddApp.getInstance().getUserRole());
        commonParams.put("platform", "Android");
        commonParams.put("android_version", "" + Build.VERSION.SDK_INT);
        commonParams.put("manufacture", Build.MANUFACTURER);
        commonParams.put("model", Build.MODEL);
        commonParams.put("network", ""+NetworkUtils.getStatisticsNetType());
        commonParams.put("network_operator", getNetworkOperator(PddApp.getInstance().getContext()));
        commonParams.put("install_token", PddApp.getInstance().getInstallToken());
        commonParams.put("imei", PddApp.getInstance().getDeviceId());
        commonParams.put("system_version", getPlatformVersion());
        commonParams.put("log_id", UUID.randomUUID().toString());
        return commonParams;
    }

    /**
     * Returns null for a null context or when getSystemService throws; SecurityException and other
     * exceptions are logged the same way.
     */
    private static TelephonyManager getTelephonyManager(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return (TelephonyManager) SensitiveApiGuard.getSystemService(context,"phone");
        } catch (SecurityException e) {
            Logger2.error("DeviceUtil", "getSystemService error : %s", e);
        } catch (Exception ex) {
            Logger2.error("DeviceUtil", "getSystemService error : %s", ex);
        }
        return null;
    }

    /**
     * Returns null when no TelephonyManager is available, and encodeParams writes that as an empty
     * value.
     */
    private static String getNetworkOperator(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        return tm != null ? SensitiveApiGuard.getNetworkName(tm) : null;
    }

    private static final String getOsRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * No separator is added, so release "13" gives "Android13".
     */
    private static String getPlatformVersion() {
        return "Android" + getOsRelease();
    }

    /**
     * Keeps the caller's map itself, so later changes to it appear in future reports; passing null
     * stops shared fields from being added.
     */
    public static void setSharedParams(Map<String, String > params) {
        sharedParams = params;
    }
}
