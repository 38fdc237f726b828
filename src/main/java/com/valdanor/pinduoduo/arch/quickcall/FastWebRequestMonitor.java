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

import okhttp3.ah;

/**
 * Sends one timing event per fast-web request, plus a second, smaller event for paths listed in
 * remote config.
 */
public class FastWebRequestMonitor {

    private static volatile FastWebRequestMonitor instance;

    private List<String> reportPathList = new ArrayList<>();

    /**
     * Starts from the configured value, or its default, and then follows changes. A blank or
     * unparsable value keeps the current list.
     */
    private FastWebRequestMonitor() {

        String fastWebPartReportConfig = ConfigManager.getInstance().getConfiguration("Network.config_for_fast_web_part_report", "[\"/sub_often_buy_goods.html\"]");
        if (!TextUtils.isEmpty(fastWebPartReportConfig)) {
            try {
                // This parses into a raw List. Entries are matched against model.path with
                // contains, so only string entries can ever match.
                List pathList = JsonFormatUtils.fromJson(fastWebPartReportConfig, List.class);
                if (pathList != null) {
                    reportPathList = pathList;
                }
            } catch (Exception e) {
                Logger2.error("FastWebRequestMonitor", "fastWebPartReportConfig parse error" + e.toString());
            }
        }
        Logger2.info("FastWebRequestMonitor", "fastWebPartReportConfig: " + reportPathList);
        ConfigManager.getInstance().registerListener("Network.config_for_fast_web_part_report", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prevConf, String config) {
                // The key is checked again and blank values are ignored, so clearing the config
                // leaves the last list in place.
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
     * The work runs later on HeraExecutor with a delay of 1000. Fields set on the model before
     * then are included. A null model is logged and dropped inside the task, not here.
     */
    public void report(FastWebDetailModel model) {
        HeraExecutor.getExecutor().post("FastWebRequestMonitor#report", new Runnable() {
            @Override
            public void run() {
                if (model == null) {
                    Logger2.error("FastWebRequestMonitor", "fastwebModel is null ignore this report");
                    return;
                }
                HashMap<String, String> tagsMap = new HashMap<>();
                HashMap<String, String> extraMap = new HashMap<>();
                HashMap<String, Long> longFieldsMap = new HashMap<>();

                // Every span below stays 0 unless both of its timestamps are positive.
                long backupRetryGap = 0;
                if (model.startTime > 0 && model.backupRetryStartTime > 0) {
                    backupRetryGap = model.backupRetryStartTime - model.startTime;
                }
                long totalCost = 0;
                if (model.startTime > 0 && model.endTime > 0) {
                    totalCost = model.endTime - model.startTime;
                }
                // realTotalCost leaves out the wait before the backup retry. For example, start
                // 100, backup start 300 and end 1000 give a total of 900, a gap of 200 and a real
                // total of 700.
                long realTotalCost = totalCost;
                if (backupRetryGap > 0) {
                    realTotalCost = totalCost - backupRetryGap;
                }
                long dnsCost = 0;
                if (model.dnsEndTime > 0 && model.dnsStartTime > 0) {
                    dnsCost = model.dnsEndTime - model.dnsStartTime;
                }
                //发送时间
                long sendBodyCost = 0;
                if (model.requestBodyEndTime > 0 && model.requestBodyStartTime > 0) {
                    sendBodyCost = model.requestBodyEndTime - model.requestBodyStartTime;
                }
                long sendHeaderCost = 0;
                if (model.requestHeadersEndTime > 0 && model.requestHeadersStartTime > 0) {
                    sendHeaderCost = model.requestHeadersEndTime - model.requestHeadersStartTime;
                }
                long sendCost = sendBodyCost + sendHeaderCost;
                //接收时间
                long recvCost = 0;
                if (model.recvEndTime > 0 && model.recvStartTime > 0) {
                    recvCost = model.recvEndTime - model.recvStartTime;
                }
                long transferCost = 0;
                // This is measured from sendBodyEndTime, a different field from the
                // requestBodyEndTime used for the send cost.
                if (model.readHeaderStartTime > 0 && model.sendBodyEndTime > 0) {
                    transferCost = model.readHeaderStartTime - model.sendBodyEndTime;
                }
                long sslCost = 0;
                if (model.secureConnectEndTime > 0 && model.secureConnectStartTime > 0) {
                    sslCost = model.secureConnectEndTime - model.secureConnectStartTime;
                }
                // sslCost is subtracted so the TCP figure leaves out the secure-connect span. When
                // connectEndTime is present, its result overrides the one based on
                // connectAltEndTime. For example, connect 10..80 with ssl 30..70 gives 80 - 10 -
                // 40 = 30.
                long tcpCost = 0;
                if (model.connectAltEndTime > 0 && model.connectStartTime > 0) {
                    tcpCost = model.connectAltEndTime - model.connectStartTime - sslCost;
                }
                if (model.connectEndTime > 0 && model.connectStartTime > 0) {
                    tcpCost = model.connectEndTime - model.connectStartTime - sslCost;
                }
                //tag
                tagsMap.put("t_code", String.valueOf(model.code));
                tagsMap.put("t_host", model.host);
                tagsMap.put("t_path", model.path);
                tagsMap.put("t_scheme", model.scheme);
                tagsMap.put("t_has_dns_process", String.valueOf(model.hasDnsProcess));
                tagsMap.put("t_valid_report", model.validReport ? "1" : "0");
                tagsMap.put("t_is_backup_retry", model.isBackupRetryRequest ? "1" : "0");
                tagsMap.put("t_is_multi_active_func_enable", model.multiActiveFuncEnable ? "true" : "false");
                tagsMap.put("t_is_multi_active_config_enable", model.multiActiveConfigEnable ? "true" : "false");
                tagsMap.put("t_is_multi_active_success", model.multiActiveSuccess ? "true" : "false");
                // field
                extraMap.put("f_error_msg", model.errorMsg != null ? model.errorMsg : "");
                extraMap.put("t_multi_active_redirect_host", model.multiActiveRedirectHost == null ? "" : model.multiActiveRedirectHost);
                if (model.extraFields != null) {
                    extraMap.putAll(model.extraFields);
                }
                // extraValues go in before the v_ metrics below, and those metrics win on any
                // shared key.
                if (model.extraValues != null) {
                    longFieldsMap.putAll(model.extraValues);
                }
                extraMap.put("af_pquic_errorcode", String.valueOf(model.pquicErrorCode));
                // This is a flow-controlled switch that defaults to on. When it is on, the full
                // model string is added to the extras and also logged.
                if (AbTestManager.getInstance().isFlowControl("ab_enable_fill_all_info_61000", true)) {
                    String fastwebDetail = model.toString();
                    extraMap.put("af_fastweb_detail", fastwebDetail);
                    Logger2.info("FastWebRequestMonitor", "fill all info af_fastweb_detail:%s", fastwebDetail);
                }
                extraMap.put("f_resp_from_quic", model.respFromQuic ? "1" : "0");
                // v
                longFieldsMap.put("v_SL_total", totalCost);
                longFieldsMap.put("v_SL_dns", dnsCost);
                longFieldsMap.put("v_SL_send", sendCost);
                longFieldsMap.put("v_SL_recv", recvCost);
                longFieldsMap.put("v_SL_transfer", transferCost);
                longFieldsMap.put("v_SL_ssl", sslCost);
                longFieldsMap.put("v_SL_tcp", tcpCost);
                longFieldsMap.put("av_proc_duration", model.procDuration);
                longFieldsMap.put("v_SL_backup_retry_gap", backupRetryGap);
                longFieldsMap.put("v_SL_real_total", realTotalCost);
                // A value of -1 marks a multi-active span that is missing or does not increase.
                if (model.multiActiveStartTime > 0 && model.multiActiveEndTime > 0 && model.multiActiveEndTime > model.multiActiveStartTime) {
                    longFieldsMap.put("v_multi_active_cost_time", model.multiActiveEndTime - model.multiActiveStartTime);
                } else {
                    longFieldsMap.put("v_multi_active_cost_time", -1L);
                }
                //耗时数据
                if (model.startTime > 0) {
                    longFieldsMap.put("v_start_to_dns_start_cost", model.dnsStartTime > 0 && model.dnsStartTime > model.startTime ? model.dnsStartTime - model.startTime : 0L);
                    longFieldsMap.put("v_start_to_connect_start_cost", model.connectStartTime > 0 && model.connectStartTime > model.startTime ? model.connectStartTime - model.startTime : 0L);
                    longFieldsMap.put("v_start_to_send_header_start_cost", model.requestHeadersStartTime > 0 && model.requestHeadersStartTime > model.startTime ? model.requestHeadersStartTime - model.startTime : 0L);
                    longFieldsMap.put("v_start_to_send_body_end_cost", model.sendBodyEndTime > 0 && model.sendBodyEndTime > model.startTime ? model.sendBodyEndTime - model.startTime : 0L);
                    longFieldsMap.put("v_start_to_read_header_start_cost", model.readHeaderStartTime > 0 && model.readHeaderStartTime > model.startTime ? model.readHeaderStartTime - model.startTime : 0L);
                }
                CustomReportParams build = new CustomReportParams.CustomReportParamsBuilder()
                        .setTimestamp(90362L)
                        .setTags(tagsMap)
                        .setExtras(extraMap)
                        .setLongFields(longFieldsMap)
                        .build();
                TrackerManager.createSink().report(build);
                // The second event goes out only for paths present in the configured list.
                if (reportPathList != null && reportPathList.contains(model.path)) {
                    reportPartPath(model);
                }
                Logger2.debug("FastWebRequestMonitor", "report fastWeb:tags:%s ,fileds:%s ,values:%s", tagsMap, extraMap, longFieldsMap);
            }
        }, 1000L);


    }

    /**
     * Sends a reduced event that carries only the request identity and the multi-active data.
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
        tagsMap.put("t_is_multi_active_func_enable", model.multiActiveFuncEnable ? "true" : "false");
        tagsMap.put("t_is_multi_active_config_enable", model.multiActiveConfigEnable ? "true" : "false");
        tagsMap.put("t_is_multi_active_success", model.multiActiveSuccess ? "true" : "false");
        extraMap.put("t_multi_active_redirect_host", model.multiActiveRedirectHost == null ? "" : model.multiActiveRedirectHost);
        if (model.multiActiveStartTime > 0 && model.multiActiveEndTime > 0 && model.multiActiveEndTime > model.multiActiveStartTime) {
            longFieldsMap.put("v_multi_active_cost_time", model.multiActiveEndTime - model.multiActiveStartTime);
        } else {
            longFieldsMap.put("v_multi_active_cost_time", -1L);
        }
        CustomReportParams build = new CustomReportParams.CustomReportParamsBuilder()
                .setTimestamp(91018L)
                .setTags(tagsMap)
                .setExtras(extraMap)
                .setLongFields(longFieldsMap).build();
        TrackerManager.createSink().report(build);
    }

    /**
     * Returns null for a null call or for a call with no request.
     */
    public static FastWebDetailModel getModelFromCall(okhttp3.f call) {
        if (call == null || call.request() == null) {
            return null;
        }
        return call.request().a(FastWebDetailModel.class);
    }

    /**
     * Returns null for a null response.
     */
    public static FastWebDetailModel getModelFromResponse(ah response) {
        if (response != null) {
            return response.a(FastWebDetailModel.class);
        }
        return null;
    }
}
