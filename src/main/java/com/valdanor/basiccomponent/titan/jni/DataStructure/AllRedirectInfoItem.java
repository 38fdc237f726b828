package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.a.a.c_2;

/**
 * Holds one biz name and its redirect info; the nested info prints through its own toString.
 */
public class AllRedirectInfoItem {
    public String biz;
    @c_2(a = "info")
    public StHostRedirectInfo hostRedirectInfo;

    @Override
    public String toString() {
        return "AllRedirectInfoItem{" +
                "biz='" + biz + '\'' +
                ", hostRedirectInfo=" + hostRedirectInfo +
                '}';
    }
}
