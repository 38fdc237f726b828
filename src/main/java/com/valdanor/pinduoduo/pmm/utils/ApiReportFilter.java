/*
 * Decides whether an API URL should be kept out of reporting. Empty strings and URLs that
 * ReportRequestManager recognises as report URLs are always filtered. Any other URL is filtered
 * when its path contains one of the substrings in a configured list. The list is parsed from
 * "pmm.api_filter_config" when the class loads, with a built-in JSON list passed as the default.
 * It is parsed again whenever the registered listener sees that key change.
 */
package com.valdanor.pinduoduo.pmm.utils;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;
import com.valdanor.pinduoduo.pmm.request.ReportRequestManager;

import java.net.URL;
import java.util.List;

/**
 * 判断API是否需要过滤，.png .gif /api/page等等
 */
public class ApiReportFilter {
    /**
     * Shared by the loader and isApiFiltered, and replaced as a whole on every reload; when it is
     * null, isApiFiltered only applies the empty and report-URL checks.
     */
    private static ApiReportFilter.ApiReportFilterConfig config;

    //api配置信息，.png .gif /api/page等等
    static {
        //第一次加载配置
        loadConfig();
        //注册配置刷新
        ConfigManager.getInstance().registerListener("pmm.api_filter_config", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prevValue, String newValue) {
                // The listener is registered for this key only, but it still checks the key before
                // reloading so that other keys never trigger a parse.
                if (TextUtils.equals(key, "pmm.api_filter_config")) {
                    loadConfig();
                }
            }
        });
    }

    /**
     * Reads the current configuration string, logs it and swaps in the parsed result; it runs once
     * at class load and again on each change notification.
     */
    private static void loadConfig() {
        String configString = ConfigManager.getInstance().getConfiguration("pmm.api_filter_config", "{\n" +
                "    \"api_filter_list\": [\n" +
                "        \".png\",\n" +
                "        \".gif\",\n" +
                "        \".apk\",\n" +
                "        \".cl\",\n" +
                "        \"/api/cmt\",\n" +
                "        \"/api/page\",\n" +
                "        \"/api/pmm\",\n" +
                "        \"/titan/heartbeat\"\n" +
                "    ]\n" +
                "}");
        Logger2.info("PddReport.PMMTransferUtil", "parseApiFilterConfig, configStr:" + configString);
        // Readers that already copied the old reference keep using it, so a reload never changes a
        // list while it is being iterated.
        config = JsonFormatUtils.fromJson(configString, ApiReportFilter.ApiReportFilterConfig.class);

    }

    /**
     * 是否需要过滤api
     *
     * @param api 接口
     * @return 是否需要过滤
     */
    public static boolean isApiFiltered(String api) {

        // This check comes before any parsing, so a null or empty api never reaches new URL.
        if (TextUtils.isEmpty(api) || ReportRequestManager.getInstance().isReportUrl(api)) {
            return true;
        }

        try {
            // The static field is copied into a local once, so one call sees a single
            // configuration even if a reload runs concurrently.
            ApiReportFilter.ApiReportFilterConfig config = ApiReportFilter.config;
            if (null != config) {
                List<String> apiReportFilterList = config.apiFilterList;
                if (!MapUtils.isEmpty(apiReportFilterList)) {
                    URL url = new URL(api);
                    String path = url.getPath();
                    for (String value : apiReportFilterList) {
                        // The match is a plain substring test anywhere in the path, so ".cl" also
                        // matches "/x.class".
                        if (path.contains(value)) {
                            return true;
                        }
                    }

                }
            }
        } catch (Throwable tr) {
            // Any failure is logged and the URL is treated as not filtered.
            Logger2.error("PddReport.PMMTransferUtil", "isApiFiltered throw %s, api:%s", tr.toString(), api);
        }
        return false;
    }


    /**
     * JSON shape: an object whose "api_filter_list" array becomes apiFilterList.
     */
    static class ApiReportFilterConfig {
        @SerializedName("api_filter_list")
        List<String> apiFilterList;
    }

}
