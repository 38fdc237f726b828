/*
 * Gson model for one match_log entry of a tracking rule: page, element and operation strings read
 * through plain getters. A field stays null when the JSON leaves it out.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AbExpTrackModel implements Serializable {
    @SerializedName("page_sn")
    private String pageSn;
    @SerializedName("page_el_sn")
    private String pageElSn;
    @SerializedName("op")
    private String op;
    @SerializedName("sub_op")
    private String subOp;

    public String getPageSn() {
        return pageSn;
    }

    public String getPageElSn() {
        return pageElSn;
    }

    public String getOp() {
        return op;
    }

    public String getSubOp() {
        return subOp;
    }

    @Override
    public String toString() {
        return "ABExpTrackModel{" +
                "pageSn='" + pageSn + '\'' +
                ", pageElSn='" + pageElSn + '\'' +
                ", op='" + op + '\'' +
                ", subOp='" + subOp + '\'' +
                '}';
    }
}
