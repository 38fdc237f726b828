/*
 * Abstract, serializable resource description whose fields map to JSON keys for Gson.
 * DownloadControllerImpl uses url and md5 to build requests, and serializes the whole object as
 * the request's app data.
 */
package com.valdanor.pinduoduo.download.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class ResourceInfo implements Serializable {

    @SerializedName("md5")
    public String md5;

    @SerializedName("size")
    public long size;

    @SerializedName("url")
    public String url;

    /**
     * 版本号
     */
    @SerializedName("version")
    public String version;

    /**
     * 构建号
     */
    @SerializedName("build_no")
    public int buildNo;

    /**
     * 服务器时间
     */
    @SerializedName("server_time")
    public long serverTime;
}
