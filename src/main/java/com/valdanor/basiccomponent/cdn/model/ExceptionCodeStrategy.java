/*
 * Gson model holding integer code lists, one per handling category named by its JSON key, plus one
 * count threshold; it only stores them and applies no rule itself.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExceptionCodeStrategy {

    /**
     * Every list field is null when its key is absent from the payload, so a membership test such
     * as downgradeCodeList.contains(code) needs a null check first. Elements are boxed Integer, so
     * contains(code) autoboxes and matches by value, but remove(code) with an int argument removes
     * by index.
     */
    @SerializedName("downgrade_code_list")
    private List<Integer> downgradeCodeList;
    @SerializedName("just_retry_code_list")
    private List<Integer> justRetryCodeList;
    @SerializedName("use_http_code_list")
    private List<Integer> useHttpCodeList;
    @SerializedName("remove_query_code_list")
    private List<Integer> removeQueryCodeList;
    @SerializedName("ignore_code_list")
    private List<Integer> ignoreCodeList;
    /**
     * The two no_report lists are independent, so a code may appear in one, both or neither.
     */
    @SerializedName("no_report_cmt_code_list")
    private List<Integer> noReportCmtCodeList;
    @SerializedName("no_report_marmot_code_list")
    private List<Integer> noReportMarmotCodeList;
    @SerializedName("apn_wap_code_list")
    private List<Integer> apnWapCodeList;
    /**
     * Plain int, so an absent apn_wap_failed_count gives 0; unlike the code lists it cannot be
     * null.
     */
    @SerializedName("apn_wap_failed_count")
    private int apnWapFailedCountThreshold;
    @SerializedName("evict_closed_connections_code_list")
    private List<Integer> evictClosedConnectionsCodeList;

    /**
     * Returns the stored list itself, so a change made through it changes this object's state.
     */
    public List<Integer> getDowngradeCodeList() {
        return downgradeCodeList;
    }

    public void setDowngradeCodeList(List<Integer> downgradeCodeList) {
        this.downgradeCodeList = downgradeCodeList;
    }

    public List<Integer> getJustRetryCodeList() {
        return justRetryCodeList;
    }

    public void setJustRetryCodeList(List<Integer> justRetryCodeList) {
        this.justRetryCodeList = justRetryCodeList;
    }

    public List<Integer> getUseHttpCodeList() {
        return useHttpCodeList;
    }

    public void setUseHttpCodeList(List<Integer> useHttpCodeList) {
        this.useHttpCodeList = useHttpCodeList;
    }

    public List<Integer> getRemoveQueryCodeList() {
        return removeQueryCodeList;
    }

    public void setRemoveQueryCodeList(List<Integer> removeQueryCodeList) {
        this.removeQueryCodeList = removeQueryCodeList;
    }

    public List<Integer> getIgnoreCodeList() {
        return ignoreCodeList;
    }

    public void setIgnoreCodeList(List<Integer> ignoreCodeList) {
        this.ignoreCodeList = ignoreCodeList;
    }

    public List<Integer> getNoReportCmtCodeList() {
        return noReportCmtCodeList;
    }

    public void setNoReportCmtCodeList(List<Integer> noReportCmtCodeList) {
        this.noReportCmtCodeList = noReportCmtCodeList;
    }

    public List<Integer> getNoReportMarmotCodeList() {
        return noReportMarmotCodeList;
    }

    public void setNoReportMarmotCodeList(List<Integer> noReportMarmotCodeList) {
        this.noReportMarmotCodeList = noReportMarmotCodeList;
    }

    public List<Integer> getApnWapCodeList() {
        return apnWapCodeList;
    }

    public void setApnWapCodeList(List<Integer> apnWapCodeList) {
        this.apnWapCodeList = apnWapCodeList;
    }

    public int getApnWapFailedCountThreshold() {
        return apnWapFailedCountThreshold;
    }

    /**
     * No range check: a zero or negative threshold is stored as given.
     */
    public void setApnWapFailedCountThreshold(int apnWapFailedCountThreshold) {
        this.apnWapFailedCountThreshold = apnWapFailedCountThreshold;
    }

    public List<Integer> getEvictClosedConnectionsCodeList() {
        return evictClosedConnectionsCodeList;
    }

    public void setEvictClosedConnectionsCodeList(List<Integer> evictClosedConnectionsCodeList) {
        this.evictClosedConnectionsCodeList = evictClosedConnectionsCodeList;
    }


}
