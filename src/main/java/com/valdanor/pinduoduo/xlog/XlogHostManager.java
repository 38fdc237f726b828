/*
 * Holds the report and upload hosts for the log upload and keeps them in step with remote
 * configuration. The lazily built singleton reads the JSON under xlog.xlog_report_host_config,
 * falling back to a built-in default with the same two keys, and applies it. It then registers a
 * listener that reapplies each changed value. The hosts live in static volatile fields, so a value
 * written from the listener's thread is seen by later getter calls. They start at the default
 * hosts and are only replaced by non-empty values, so the getters never return null.
 */
package com.valdanor.pinduoduo.xlog;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

public class XlogHostManager {
    private static final String TAG = "XlogHostManager";
    private volatile static XlogHostManager instance = null;
    private volatile static String reportHost = "apm-a.mall.example";
    private volatile static String uploadHost = "log.mall.example";


    public static XlogHostManager getInstance() {
        if (instance == null) {
            synchronized (XlogHostManager.class) {
                if (instance == null) {
                    instance = new XlogHostManager();
                }
            }
        }
        return instance;
    }

    private XlogHostManager() {
        String def = "{\n" +
                "\"xlogReportHost\":\"apm-a.mall.example\",\n" +
                "\"logUploadHost\":\"log.mall.example\"\n" +
                "}";
        String config = ConfigManager.getInstance().getConfiguration("xlog.xlog_report_host_config", def);
        updateConfig(config, true);

        ConfigManager.getInstance().registerListener("xlog.xlog_report_host_config", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String s, String s1, String s2) {
                // The third argument is taken as the new JSON; init false only changes the log
                // line.
                updateConfig(s2, false);
            }
        });
    }

    private void updateConfig(String config, boolean init) {
        try {
            // An empty or null value leaves both hosts as they are; a parse error is logged and
            // also changes nothing.
            if (!TextUtils.isEmpty(config)) {
                XlogHostModel model = JsonFormatUtils.fromJson(config, XlogHostModel.class);
                if (model != null) {
                    // Each key applies on its own: {"logUploadHost":"x"} changes only the upload
                    // host and keeps the report host.
                    if (!TextUtils.isEmpty(model.xlogReportHost)) {
                        reportHost = model.xlogReportHost;
                    }
                    if (!TextUtils.isEmpty(model.logUploadHost)) {
                        uploadHost = model.logUploadHost;
                    }
                }
                Logger2.info(TAG, "updateConfig:%s ,init:%s", config, init);
            }
        } catch (Throwable th) {
            Logger2.error(TAG, "updateConfig error:%s", th.getMessage());
        }
    }

    public String getReportHost() {
        return reportHost;
    }

    public String getUploadHost() {
        return uploadHost;
    }


    public static class XlogHostModel {
        @SerializedName("logUploadHost")
        String logUploadHost;
        @SerializedName("xlogReportHost")
        String xlogReportHost;
    }
}
