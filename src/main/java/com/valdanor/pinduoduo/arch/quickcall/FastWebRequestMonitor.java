/*
 * Reports timing and status of fast web requests to a tracker, reading everything from a
 * FastWebDetailModel attached to the request as a tag. A lazily created singleton loads a list of
 * paths from config when it is constructed, and replaces that list whenever the config key
 * changes. report posts a delayed task on the Hera executor that derives phase costs from the
 * model's timestamps and records one custom event. When the model's path is in the configured
 * list, the task also records a second, smaller event. The static helpers fetch the model from a
 * call or a request.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.text.TextUtils;

import com.valdanor.core.ab.AbTestManager;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.CustomReportParams;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.fastweb.FastWebDetailModel;
import com.valdanor.pinduoduo.net_interface.hera.HeraExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;

public class FastWebRequestMonitor {

    /**
     * volatile so the double-checked read in getInstance never sees a partly built monitor.
     */
    private static volatile FastWebRequestMonitor instance;

    /**
     * Paths whose requests also get the smaller report; starts empty and is replaced as a whole by
     * the constructor or the listener, never changed in place.
     */
    private List<String> reportPathList = new ArrayList<>();

    private FastWebRequestMonitor() {

        // A JSON array of paths; the second argument holds a one-path array.
        String fastWebPartReportConfig = ConfigManager.getInstance().getConfiguration("Network.config_for_fast_web_part_report", "[\"/sub_often_buy_goods.html\"]");
        if (!TextUtils.isEmpty(fastWebPartReportConfig)) {
            try {
                // Parsed as a raw List, and report later matches model.path against its entries
                // with contains.
                List pathList = JsonFormatUtils.fromJson(fastWebPartReportConfig, List.class);
                if (pathList != null) {
                    // A null parse result leaves the previous list; a parse exception is logged
                    // and also leaves it.
                    reportPathList = pathList;
                }
            } catch (Exception e) {
                Logger2.error("FastWebRequestMonitor", "fastWebPartReportConfig parse error" + e.toString());
            }
        }
        Logger2.info("FastWebRequestMonitor", "fastWebPartReportConfig: " + reportPathList);
        // Keeps the list current at runtime; an empty new value is ignored, so the list can't be
        // cleared this way.
        ConfigManager.getInstance().registerListener("Network.config_for_fast_web_part_report", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prevConf, String config) {
                if ("Network.config_for_fast_web_part_report".equals(key) && !TextUtils.isEmpty(config)) {
                    try {
                        List pathList = JsonFormatUtils.fromJson(config, List.class);
                        if (pathList != null) {
                            reportPathList = pathList;
                            Logger2.info("FastWebRequestMonitor", "fastWebPartReportConfig changed: " + reportPathList);
                        }
                    } catch (Exception e) {
                        Logger2.error("FastWebRequestMonitor", "fastWebPartReportConfig parse error" + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Double-checked locking: the constructor, which reads config and registers the listener, runs
     * only once.
     */
    public static FastWebRequestMonitor getInstance() {
        if (instance == null) {
            synchronized (FastWebRequestMonitor.class) {
                if (instance == null) {
                    instance = new FastWebRequestMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Returns at once; all the work runs on the Hera executor after 1000 ms, and a null model is
     * only caught inside that task, where it is logged and dropped.
     */
    public void report(FastWebDetailModel model) {
        HeraExecutor.getExecutor().postTaskDelayed("FastWebRequestMonitor#report", new Runnable() {
            @Override
            public void run() {
                if (model == null) {
                    Logger2.error("FastWebRequestMonitor", "fastwebModel is null ignore this report");
                    return;
                }
                HashMap<String, String> tagsMap = new HashMap<>();
                HashMap<String, String> extraMap = new HashMap<>();
                HashMap<String, Long> longFieldsMap = new HashMap<>();

                // Each cost below is computed only when both of its timestamps are positive;
                // otherwise it stays 0.
                long backupRetryGap = 0;
                if (model.call_start_ts > 0 && model.backup_retry_start_ts > 0) {
                    backupRetryGap = model.backup_retry_start_ts - model.call_start_ts;
                }
                long totalCost = 0;
                if (model.call_start_ts > 0 && model.callback_ts > 0) {
                    totalCost = model.callback_ts - model.call_start_ts;
                }
                // Removes the time spent before the backup retry began. Example: call start 1000,
                // backup start 1300, callback 2000 give a gap of 300, a total of 1000 and a real
                // total of 700.
                long realTotalCost = totalCost;
                if (backupRetryGap > 0) {
                    realTotalCost = totalCost - backupRetryGap;
                }
                long dnsCost = 0;
                if (model.dns_end_ts > 0 && model.dns_start_ts > 0) {
                    dnsCost = model.dns_end_ts - model.dns_start_ts;
                }
                //发送时间
                long sendBodyCost = 0;
                if (model.request_body_end_ts > 0 && model.request_body_start_ts > 0) {
                    sendBodyCost = model.request_body_end_ts - model.request_body_start_ts;
                }
                long sendHeaderCost = 0;
                if (model.request_headers_end_ts > 0 && model.request_headers_start_ts > 0) {
                    sendHeaderCost = model.request_headers_end_ts - model.request_headers_start_ts;
                }
                // Header and body sending times are added together; either one is 0 when its
                // timestamps are missing.
                long sendCost = sendBodyCost + sendHeaderCost;
                //接收时间
                long recvCost = 0;
                if (model.response_body_end_ts > 0 && model.response_body_start_ts > 0) {
                    recvCost = model.response_body_end_ts - model.response_body_start_ts;
                }
                // Time from the end of the request body to the start of the response headers.
                long transferCost = 0;
                if (model.response_headers_start_ts > 0 && model.request_body_end_ts > 0) {
                    transferCost = model.response_headers_start_ts - model.request_body_end_ts;
                }
                long sslCost = 0;
                if (model.secure_connect_end_ts > 0 && model.secure_connect_start_ts > 0) {
                    sslCost = model.secure_connect_end_ts - model.secure_connect_start_ts;
                }
                // TCP time excludes the TLS handshake. A connect-end pair, checked second,
                // overrides a connect-fail pair when both are set. Example: connect start 100, end
                // 400, ssl 200 give a tcp time of 100.
                long tcpCost = 0;
                if (model.connect_fail_ts > 0 && model.connect_start_ts > 0) {
                    tcpCost = model.connect_fail_ts - model.connect_start_ts - sslCost;
                }
                if (model.connect_end_Ts > 0 && model.connect_start_ts > 0) {
                    tcpCost = model.connect_end_Ts - model.connect_start_ts - sslCost;
                }
                //tag
                tagsMap.put("t_code", String.valueOf(model.code));
                tagsMap.put("t_host", model.host);
                tagsMap.put("t_path", model.path);
                tagsMap.put("t_scheme", model.scheme);
                tagsMap.put("t_has_dns_process", String.valueOf(model.has_dns_process));
                tagsMap.put("t_valid_report", model.is_valid_report ? "1" : "0");
                tagsMap.put("t_is_backup_retry", model.is_backup_retry_request ? "1" : "0");
                tagsMap.put("t_is_multi_active_func_enable", model.isMultiActiveFuncEnable ? "true" : "false");
                tagsMap.put("t_is_multi_active_config_enable", model.isMultiActiveConfigEnable ? "true" : "false");
                tagsMap.put("t_is_multi_active_success", model.isMultiActiveSuccess ? "true" : "false");
                // field
                extraMap.put("f_error_msg", model.error_msg != null ? model.error_msg : "");
                extraMap.put("t_multi_active_redirect_host", model.multiActiveRedirectHost == null ? "" : model.multiActiveRedirectHost);
                // Pass-through entries are added after the fixed keys, so they can replace
                // f_error_msg or t_multi_active_redirect_host; the keys put later in this task
                // overwrite them in turn.
                if (model.pass_through_fileds != null) {
                    extraMap.putAll(model.pass_through_fileds);
                }
                if (model.pass_through_values != null) {
                    longFieldsMap.putAll(model.pass_through_values);
                }
                extraMap.put("af_pquic_errorcode", String.valueOf(model.pquic_errorcode));
                // When the flow-control check passes, the whole model's toString is attached to
                // the extras and logged.
                if (AbTestManager.getInstance().isFlowControl("ab_enable_fill_all_info_61000", true)) {
                    String fastwebDetail = model.toString();
                    extraMap.put("af_fastweb_detail", fastwebDetail);
                    Logger2.info("FastWebRequestMonitor", "fill all info af_fastweb_detail:%s", fastwebDetail);
                }
                extraMap.put("f_resp_from_quic", model.usequic ? "1" : "0");
                // v
                longFieldsMap.put("v_SL_total", totalCost);
                longFieldsMap.put("v_SL_dns", dnsCost);
                longFieldsMap.put("v_SL_send", sendCost);
                longFieldsMap.put("v_SL_recv", recvCost);
                longFieldsMap.put("v_SL_transfer", transferCost);
                longFieldsMap.put("v_SL_ssl", sslCost);
                longFieldsMap.put("v_SL_tcp", tcpCost);
                // These v_ puts come after the pass-through values, so they win on any key
                // collision.
                longFieldsMap.put("av_proc_duration", model.process_alive);
                longFieldsMap.put("v_SL_backup_retry_gap", backupRetryGap);
                longFieldsMap.put("v_SL_real_total", realTotalCost);
                // -1 marks multi-active times that are missing or not increasing.
                if (model.multiActiveStartTime > 0 && model.multiActiveEndTime > 0 && model.multiActiveEndTime > model.multiActiveStartTime) {
                    longFieldsMap.put("v_multi_active_cost_time", model.multiActiveEndTime - model.multiActiveStartTime);
                } else {
                    longFieldsMap.put("v_multi_active_cost_time", -1L);
                }
                //耗时数据
                if (model.call_start_ts > 0) {
                    longFieldsMap.put("v_start_to_dns_start_cost", model.dns_start_ts > 0 && model.dns_start_ts > model.call_start_ts ? model.dns_start_ts - model.call_start_ts : 0L);
                    longFieldsMap.put("v_start_to_connect_start_cost", model.connect_start_ts > 0 && model.connect_start_ts > model.call_start_ts ? model.connect_start_ts - model.call_start_ts : 0L);
                    longFieldsMap.put("v_start_to_send_header_start_cost", model.request_headers_start_ts > 0 && model.request_headers_start_ts > model.call_start_ts ? model.request_headers_start_ts - model.call_start_ts : 0L);
                    longFieldsMap.put("v_start_to_send_body_end_cost", model.request_body_end_ts > 0 && model.request_body_end_ts > model.call_start_ts ? model.request_body_end_ts - model.call_start_ts : 0L);
                    longFieldsMap.put("v_start_to_read_header_start_cost", model.response_headers_start_ts > 0 && model.response_headers_start_ts > model.call_start_ts ? model.response_headers_start_ts - model.call_start_ts : 0L);
                }
                // The full report goes under event id 90362, built from the three maps filled
                // above.
                CustomReportParams build = new CustomReportParams.CustomReportParamsBuilder()
                        .setId(90362L)
                        .setTags(tagsMap)
                        .setExtras(extraMap)
                        .setLongFields(longFieldsMap)
                        .build();
                TrackerManager.createSink().recordCustom(build);
                // The path list is read when the task runs, so a config change made during the
                // delay takes effect.
                if (reportPathList != null && reportPathList.contains(model.path)) {
                    reportPartPath(model);
                }
                Logger2.debug("FastWebRequestMonitor", "report fastWeb:tags:%s ,fileds:%s ,values:%s", tagsMap, extraMap, longFieldsMap);
            }
        }, 1000L);


    }

    /**
     * Runs inside the report task and records a second event, id 91018, with only identity tags
     * and multi-active data. It uses its own maps, not the full report's.
     */
    private void reportPartPath(FastWebDetailModel model) {
        Logger2.info("FastWebRequestMonitor", "fastWebPartReportPathList enable");
        HashMap<String, String> tagsMap = new HashMap<>();
        HashMap<String, String> extraMap = new HashMap<>();
        HashMap<String, Long> longFieldsMap = new HashMap<>();
        tagsMap.put("t_code", String.valueOf(model.code));
        tagsMap.put("t_host", model.host);
        tagsMap.put("t_path", model.path);
        tagsMap.put("t_scheme", model.scheme);
        tagsMap.put("t_is_multi_active_func_enable", model.isMultiActiveFuncEnable ? "true" : "false");
        tagsMap.put("t_is_multi_active_config_enable", model.isMultiActiveConfigEnable ? "true" : "false");
        tagsMap.put("t_is_multi_active_success", model.isMultiActiveSuccess ? "true" : "false");
        extraMap.put("t_multi_active_redirect_host", model.multiActiveRedirectHost == null ? "" : model.multiActiveRedirectHost);
        if (model.multiActiveStartTime > 0 && model.multiActiveEndTime > 0 && model.multiActiveEndTime > model.multiActiveStartTime) {
            longFieldsMap.put("v_multi_active_cost_time", model.multiActiveEndTime - model.multiActiveStartTime);
        } else {
            longFieldsMap.put("v_multi_active_cost_time", -1L);
        }
        CustomReportParams build = new CustomReportParams.CustomReportParamsBuilder()
                .setId(91018L)
                .setTags(tagsMap)
                .setExtras(extraMap)
                .setLongFields(longFieldsMap).build();
        TrackerManager.createSink().recordCustom(build);
    }

    /**
     * Returns null when the call, its request or the tag is absent.
     */
    public static FastWebDetailModel getModelFromCall(okhttp3.Call call) {
        if (call == null || call.request() == null) {
            return null;
        }
        return call.request().tag(FastWebDetailModel.class);
    }

    /**
     * Takes a Request despite the parameter name and reads the same FastWebDetailModel tag;
     * returns null for a null request.
     */
    public static FastWebDetailModel getModelFromResponse(Request response) {
        if (response != null) {
            return response.tag(FastWebDetailModel.class);
        }
        return null;
    }
}
