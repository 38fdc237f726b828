/*
 * Plain record of one stored entry, with no validation: a name and value, a timestamp, extra text,
 * a type string and an integer status. The timestamp and status default to 0 and the strings to
 * null.
 */
package com.valdanor.basiccomponent.storage;

public class StorageItem {

    /**
     * item key
     */
    private String name;
    /**
     * item value
     */
    private String value;
    private long timestamp;
    /**
     * extra info
     */
    private String extra;
    private String type;
    private int status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Unlike the other getters, maps a null extra to an empty string.
     */
    public String getExtra() {
        return extra == null ? "" : extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
