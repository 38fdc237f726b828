/*
 * Gson-mapped AB entry whose short JSON names ("p", "h", "t", "k", "v") map to readable fields;
 * toString prints every field.
 */
package com.valdanor.pinduoduo.arch.config.internal.abtest;

import com.google.gson.annotations.SerializedName;

public class ABItem {
    /**
     * Stays -1 when the JSON lacks "p", because Gson keeps initializers for a class with a no-arg
     * constructor.
     */
    @SerializedName("p")
    public int updateFlag = -1;

    @SerializedName("h")
    public String reason;
    @SerializedName("t")
    public int type;
    @SerializedName("k")
    public String key;
    @SerializedName("v")
    public boolean value;

    @Override
    public String toString() {
        return "ABItem{" +
                "key='" + key + '\'' +
                ", value=" + value +
                ", type=" + type +
                ", reason='" + reason + '\'' +
                ", updateFlag=" + updateFlag +
                '}';
    }
}
