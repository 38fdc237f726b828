/*
 * Enumerates event types, each paired with the fixed string that getValue returns.
 */
package com.valdanor.pinduoduo.pmm.event;

public enum EventType {
    /** 曝光 **/
    EXP("exp");

    private final String value;

    EventType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
