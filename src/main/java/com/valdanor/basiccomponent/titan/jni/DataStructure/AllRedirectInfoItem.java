/*
 * Pairs a biz string with the redirect details that Gson reads from the JSON key "info"; toString
 * prints both for logs.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

public class AllRedirectInfoItem {
    public String biz;
    @SerializedName("info")
    public StHostRedirectInfo hostRedirectInfo;

    @Override
    public String toString() {
        return "AllRedirectInfoItem{" +
                "biz='" + biz + '\'' +
                ", hostRedirectInfo=" + hostRedirectInfo +
                '}';
    }
}
