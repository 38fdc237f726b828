/*
 * Describes the top-right title-bar button: its text and colour, a business scenario name with
 * pass-through JSON parameters, a click callback, and the tracking data to report. Every field is
 * set and read through plain accessors, with no defaults or checks.
 */
package com.melnodex.tuanzhang.entity.title;

import com.google.gson.JsonElement;

public class RightBtnInfo {
    // 右上角按钮标题
    private String title;
    // 右上角按钮标题颜色
    private String titleColor;
    /**
     * Scenario name that travels alongside scenarioParams; nothing here checks its value.
     */
    private String businessScenario;
    private JsonElement scenarioParams;//场景参数透传
    /**
     * Holds a ClickCallback, so a click delivers only a callback ID string.
     */
    private ClickCallback onCallbackId;//点击按钮回调
    private ReportInfo reportInfo;//报埋点

    public String getBusinessScenario() {
        return businessScenario;
    }

    public void setBusinessScenario(String businessScenario) {
        this.businessScenario = businessScenario;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public ReportInfo getReportInfo() {
        return reportInfo;
    }

    public void setReportInfo(ReportInfo reportInfo) {
        this.reportInfo = reportInfo;
    }

    public JsonElement getScenarioParams() {
        return scenarioParams;
    }

    public void setScenarioParams(JsonElement scenarioParams) {
        this.scenarioParams = scenarioParams;
    }

    public ClickCallback getOnCallbackId() {
        return onCallbackId;
    }

    public void setOnCallbackId(ClickCallback onCallbackId) {
        this.onCallbackId = onCallbackId;
    }
}
