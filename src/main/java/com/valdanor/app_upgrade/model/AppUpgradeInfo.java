/*
 * Carries one upgrade offer, with Gson field names for its JSON form. It adds dialog text, timing,
 * silent-mode and custom fields to the download fields inherited from ResourceInfo: md5, size,
 * url, version, buildNo and serverTime. Instances are also built by hand for reports, where only
 * the version and number fields are filled.
 */
package com.valdanor.app_upgrade.model;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.download.entity.ResourceInfo;

import java.io.Serializable;

public class AppUpgradeInfo extends ResourceInfo implements Serializable {
    @SerializedName("app_id")
    public String appId;

    @SerializedName("show_type")
    public String showType; // 弹框样式

    @SerializedName("upgrade_type")
    public String upgradeType; // 升级方式

    @SerializedName("title")
    public String title;

    @SerializedName("subtitle")
    public String subtitle;

    @SerializedName("tips")
    public String tips;

    @SerializedName("ok_text")
    public String okText;

    @SerializedName("alert_period")
    public long alertPeriod; // 弹窗间隔

    /**
     * 静默升级模式，默认 Never（从不）
     */
    @SerializedName("silence")
    public String silence = "Never";

    @SerializedName("sub_type")
    public String subType;

    @SerializedName("internal_no")
    public long internalNo;

    @SerializedName("customProperties")
    public String customProperties; // 自定义属性

    /**
     * Any value other than "Never", compared ignoring case, counts as enabled. If silence is set
     * to null, this returns true, because equalsIgnoreCase(null) is false.
     */
    public boolean isSilenceEnabled() {
        return !"Never".equalsIgnoreCase(silence);
    }

    /**
     * Only "Manual" in any letter case matches; null or any other value gives false.
     */
    public boolean isManualUpgrade() {
        return "Manual".equalsIgnoreCase(upgradeType);
    }

    /**
     * Also prints the inherited download fields. The labels upgradeSubType and upgradeInternalNo
     * differ from the field names subType and internalNo.
     */
    @Override
    public String toString() {
        return "AppUpgradeInfo{" +
                "appId='" + appId + '\'' +
                ", showType='" + showType + '\'' +
                ", upgradeType='" + upgradeType + '\'' +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", tips='" + tips + '\'' +
                ", okText='" + okText + '\'' +
                ", alertPeriod=" + alertPeriod +
                ", silence='" + silence + '\'' +
                ", upgradeSubType='" + subType + '\'' +
                ", upgradeInternalNo=" + internalNo +
                ", customProperties='" + customProperties + '\'' +
                ", md5='" + md5 + '\'' +
                ", size=" + size +
                ", url='" + url + '\'' +
                ", version='" + version + '\'' +
                ", buildNo=" + buildNo +
                ", serverTime=" + serverTime +
                '}';
    }
}
