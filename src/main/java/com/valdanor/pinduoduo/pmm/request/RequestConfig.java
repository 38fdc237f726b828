/*
 * Maps the JSON of the pmm.request_config setting onto the fields ReportRequestManager reads, so
 * each SerializedName must match a key in that JSON. The manager's fallbacks apply only when the
 * whole object is null.
 */
package com.valdanor.pinduoduo.pmm.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RequestConfig {
    @SerializedName("report_scheme")
    String reportScheme;
    @SerializedName("origin_host")
    String originHost;
    @SerializedName("cmt_backup_host")
    String cmtBackupHost;
    @SerializedName("pmm_backup_host")
    String pmmBackupHost;
    /**
     * Number of retries after the first attempt; once it is reached, resolveUrl also switches to a
     * backup host.
     */
    @SerializedName("retry_count")
    int retryCountLimit;
    @SerializedName("retry_interval")
    int retryInterval;
    @SerializedName("host_ban_threshold")
    int banThreshold;
    @SerializedName("host_recover_interval")
    int recoverInterval;
    @SerializedName("downgrade_code_list")
    List<Integer> downgradeCodeList;
    @SerializedName("ignore_code_list")
    List<Integer> ignoreCodeList;
}
