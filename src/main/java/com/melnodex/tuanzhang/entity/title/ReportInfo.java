/*
 * Holds the tracking data reported for a click: an operation name, the current page number, the
 * clicked element number, and a free-form JSON object of extra fields.
 */
package com.melnodex.tuanzhang.entity.title;

import com.google.gson.JsonObject;

public class ReportInfo {
    private String op;
    /**
     * Both numbers default to 0 when never set, because they are primitive ints.
     */
    private int pageSn;//当前页
    private int pageElSn;//点击的按钮或页面
    private JsonObject reportExtendInfo;//其他扩展自定义的字段

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public int getPageSn() {
        return pageSn;
    }

    public void setPageSn(int pageSn) {
        this.pageSn = pageSn;
    }

    public int getPageElSn() {
        return pageElSn;
    }

    public void setPageElSn(int pageElSn) {
        this.pageElSn = pageElSn;
    }

    public JsonObject getReportExtendInfo() {
        return reportExtendInfo;
    }

    public void setReportExtendInfo(JsonObject reportExtendInfo) {
        this.reportExtendInfo = reportExtendInfo;
    }
}
