/*
 * Loads, once per process, the set of report task names that the inner-message traffic recorder
 * skips. The holder class builds the single instance on the first getInstance call. Its
 * constructor reads a JSON array from the configuration store, falling back to a built-in list of
 * ack and pong names, and copies it into a copy-on-write set that callers read directly.
 */
package com.valdanor.basiccomponent.titan.service;

import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NetLogRecordConfig {

    private static final String TAG = "NetLog.TitanRecordConfig";

    private static final String PROCESS_INNER_CONFIG_KEY = "net_logger.titaninner";

    /**
     * Filled only in the constructor and read afterwards; the getter hands out this live set, not
     * a copy.
     */
    private Set<String> processInnerSet = new CopyOnWriteArraySet<>();

    private static class SingletonHolder {
        private static final NetLogRecordConfig instance = new NetLogRecordConfig();
    }

    private NetLogRecordConfig() {
        String defaultValue = "[\n" +
                "    \"NtfDataLiteAck\",\"MLiteAck\", \"MNotifyAck\", \"NotifyInnerAck\", \"MNotifyInnerAck\", \"SvrPong\", \"MSyncAck\", \"Ack\"\n" +
                "]";
        String versionConfig = ConfigManager.getInstance().getConfiguration(PROCESS_INNER_CONFIG_KEY, defaultValue);
        List<String> processInnerList = JsonFormatUtils.fromJson(versionConfig, List.class);
        Logger2.info(TAG, "get processInnerList: %s", processInnerList);
        // When parsing yields null the set stays empty, so no inner task is skipped.
        if (processInnerList != null) {
            processInnerSet.addAll(processInnerList);
        }
    }

    public static NetLogRecordConfig getInstance() {
        return NetLogRecordConfig.SingletonHolder.instance;
    }

    public Set<String> getProcessInnerSet() {
        return processInnerSet;
    }
}
