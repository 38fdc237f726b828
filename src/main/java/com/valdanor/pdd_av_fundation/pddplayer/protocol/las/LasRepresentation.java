/*
 * Carries one stream variant from the LAS manifest. Gson fills the annotated fields, such as
 * codec, size, bitrates, host and play URL. The other fields hold values set through setters: a
 * resolved IP address, its family, a host type and an HTTP DNS response code. isLegal accepts a
 * representation only when it has a positive maxBitrate and a non-empty URL. toString gives a
 * one-line dump for logs.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol.las;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LasRepresentation {

    @SerializedName("codec")
    private String codec;

    /**
     * A boolean or int key missing from the JSON leaves the Java default, false or 0. An absent
     * maxBitrate therefore makes isLegal false.
     */
    @SerializedName("defaultSelected")
    private boolean defaultSelected;

    @SerializedName("disabledFromAdaptive")
    private boolean disabledFromAdaptive;

    @SerializedName("frameRate")
    private int frameRate;

    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    @SerializedName("hidden")
    private boolean hidden;

    @SerializedName("host")
    private String host;

    @SerializedName("id")
    private int id;

    @SerializedName("maxBitrate")
    private int maxBitrate;

    @SerializedName("avgBitrate")
    private int avgBitrate;

    @SerializedName("qualityType")
    private String qualityType;

    @SerializedName("qualityTypeName")
    private String qualityTypeName;

    @SerializedName("url")
    private String url;

    @SerializedName("spsPps")
    private String spsPps;

    /**
     * Declared as List<?>, so Gson deserializes the elements as Object: JSON strings become
     * String, numbers become Double and objects become maps. Callers must check element types
     * before use.
     */
    @SerializedName("backupUrl")
    private List<?> backupUrl;

    private String originUrl;

    private String ipAddr;
    private int ipFamily;

    private int hostType;

    /**
     * The setter setHttpDnsResp and the getter getHttpDNSResp differ in letter case, so search for
     * both when tracing this value.
     */
    private int mHttpDNSResp;

    public String getOriginUrl() {
        return originUrl;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public boolean isDefaultSelected() {
        return defaultSelected;
    }

    public void setDefaultSelected(boolean defaultSelected) {
        this.defaultSelected = defaultSelected;
    }

    public boolean isDisabledFromAdaptive() {
        return disabledFromAdaptive;
    }

    public void setDisabledFromAdaptive(boolean disabledFromAdaptive) {
        this.disabledFromAdaptive = disabledFromAdaptive;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public int getAvgBitrate() {
        return avgBitrate;
    }

    public void setAvgBitrate(int avgBitrate) {
        this.avgBitrate = avgBitrate;
    }

    public String getQualityType() {
        return qualityType;
    }

    public void setQualityType(String qualityType) {
        this.qualityType = qualityType;
    }

    public String getQualityTypeName() {
        return qualityTypeName;
    }

    public void setQualityTypeName(String qualityTypeName) {
        this.qualityTypeName = qualityTypeName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<?> getBackupUrl() {
        return backupUrl;
    }

    public void setBackupUrl(List<?> backupUrl) {
        this.backupUrl = backupUrl;
    }

    /**
     * Both conditions are required. A url with maxBitrate 0 is not legal, and neither is
     * maxBitrate 800 with an empty or null url. TextUtils.isEmpty treats null and "" alike.
     */
    public boolean isLegal() {
        return maxBitrate > 0 && !TextUtils.isEmpty(url);
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public int getHostType() {
        return hostType;
    }

    public void setHostType(int hostType) {
        this.hostType = hostType;
    }

    public String getSpsPps() {
        return spsPps;
    }

    public void setSpsPps(String spsPps) {
        this.spsPps = spsPps;
    }

    /**
     * Leaves out spsPps, originUrl, ipFamily and the HTTP DNS response, so log lines built from
     * this string do not show them.
     */
    @Override
    public String toString() {
        return "LasRepresentation{" +
                "codec='" + codec + '\'' +
                ", defaultSelected=" + defaultSelected +
                ", disabledFromAdaptive=" + disabledFromAdaptive +
                ", frameRate=" + frameRate +
                ", width=" + width +
                ", height=" + height +
                ", hidden=" + hidden +
                ", host='" + host + '\'' +
                ", id=" + id +
                ", maxBitrate=" + maxBitrate +
                ", avgBitrate=" + avgBitrate +
                ", qualityType='" + qualityType + '\'' +
                ", qualityTypeName='" + qualityTypeName + '\'' +
                ", url='" + url + '\'' +
                ", backupUrl=" + backupUrl +
                ", ipAddr='" + ipAddr + '\'' +
                ", hostType=" + hostType +
                '}';
    }

    public void setHttpDnsResp(int mHttpDNSResp) {
        this.mHttpDNSResp = mHttpDNSResp;
    }

    public int getHttpDNSResp() {
        return mHttpDNSResp;
    }

    public void setIpFamily(int ipFamily) {
        this.ipFamily = ipFamily;
    }

    public int getIpFamily() {
        return ipFamily;
    }
}
