/*
 * Holds a migration map parsed from "pmm.pmm_migrate_map". It is loaded once when the class loads
 * and reloaded by a listener whenever that key changes. The parsed object keeps a string list
 * under the JSON key "502" and a long list under "400". No default map is supplied: an empty
 * string is passed as the fallback.
 */
package com.valdanor.pinduoduo.pmm.utils;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.util.List;

/**
 * PMM上报迁移映射配置
 */
public class PMMTransferUtil {
    /**
     * Replaced as a whole on each reload, so readers that hold an earlier reference keep the older
     * lists.
     */
    private static PMMTransferConfig config;

    static {
        //第一次加载配置
        loadConfig();
        //注册配置刷新
        ConfigManager.getInstance().registerListener("pmm.pmm_migrate_map", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prevValue, String newValue) {
                // Guards the reload, so only notifications for this exact key re-parse the map.
                if (TextUtils.equals(key, "pmm.pmm_migrate_map")) {
                    loadConfig();
                }
            }
        });
    }

    private static void loadConfig() {
        // When the key is unset, the empty fallback string is what gets logged and parsed.
        String transferConfig = ConfigManager.getInstance().getConfiguration("pmm.pmm_migrate_map", "");
        Logger2.info("PddReport.PMMTransferUtil", "parsePMMTransferConfig, configStr:" + transferConfig);
        config = JsonFormatUtils.fromJson(transferConfig, PMMTransferUtil.PMMTransferConfig.class);
    }


    /**
     * JSON shape: an object keyed "502" holding strings and "400" holding numbers that fit in a
     * long.
     */
    static class PMMTransferConfig {
        @SerializedName("502")
        List<String> errorReportList;

        @SerializedName("400")
        List<Long> customReportList;
    }

}
