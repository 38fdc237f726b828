/*
 * Holds a type string plus a group id, a metric id and a value as boxed Longs.
 */
package com.melnodex.tuanzhang.request;

public class JSApiCmtRequest {
    private String type;
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    private Long groupID;
    public void setGroupID(Long groupID) {
        this.groupID = groupID;
    }

    public Long getGroupID() {
        return groupID;
    }

    private Long metricID;
    public void setMetricID(Long metricID) {
        this.metricID = metricID;
    }

    public Long getMetricID() {
        return metricID;
    }

    /**
     * Each Long stays null when unset, and unboxing a null one into a long throws
     * NullPointerException.
     */
    private Long value;
    public void setValue(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
