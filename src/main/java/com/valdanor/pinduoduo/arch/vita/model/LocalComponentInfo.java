/*
 * Describes an installed component, read and written through Gson field names and Java
 * serialization. Identity rests only on uniqueName: equals and hashCode look at nothing else, so
 * records for two versions of one component are equal. fromVitaComponent builds a record from an
 * IVitaComponent with the MD5 of its name computed up front. getCompIdMd5 computes that hash
 * lazily for records that lack it.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.basekit.util.ObjectUtil;
import com.valdanor.pinduoduo.vita.patch.c.Md5Util;
import com.valdanor.pinduoduo.vita.patch.c.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 本地组件信息
 */
public class LocalComponentInfo implements Serializable {

    public static final int COMP_META_INFO_VERSION = 1;

    public static final int UPGRADE_TYPE_MANUAL = 0;
    public static final int UPGRADE_TYPE_AUTO = 1;
    public static final int UPGRADE_TYPE_UNKNOWN = -1;//未知

    private static final long serialVersionUID = -9183556590188529807L;

    //唯一表示组件
    @SerializedName("uniqueName")
    public String uniqueName;

    //本地目录
    @SerializedName("dirName")
    public String dirName;

    //版本号
    @SerializedName("version")
    public String version;

    //类型
    @SerializedName("type")
    public String type;

    //构建信息
    @SerializedName("build_no")
    public String buildNumber;

    @SerializedName("dir_schemas")
    public List<String> schemas;

    /**
     * UPGRADE_TYPE_MANUAL/AUTO
     */
    @SerializedName("upgrade_type")
    public int upgradeType = UPGRADE_TYPE_UNKNOWN;

    /**
     * 组件所属mcm group
     */
    @SerializedName("mcm_group_en_name")
    public String mcmGroupEnName = "";

    /**
     * 安装时间
     */
    @SerializedName("install_time")
    private long installTime;

    /**
     * Cached MD5 of uniqueName. It may be missing from records deserialized without it, in which
     * case getCompIdMd5 fills it in.
     */
    @SerializedName("compIdMd5")
    private String compIdMd5;


    /**
     * 是否支持分file Patch
     */
    public boolean isFileSeparatePatching = false;
    /**
     * 本次Patch是否使用了分file patch
     */
    public boolean isUsedFileSeparatePatch = false;


    /**
     * 私有属性
     */
    public String privateProperties = null;


    public long getInstallTime() {
        return installTime;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    /**
     * Requires exactly the same class, so a subclass instance never equals a LocalComponentInfo.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        LocalComponentInfo that = (LocalComponentInfo) obj;
        return ObjectUtil.isEqual(uniqueName, that.uniqueName);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, and falls back to the identity hash when
        // uniqueName is null.
        return uniqueName != null ? uniqueName.hashCode() : super.hashCode();
    }

    /**
     * Fields not copied from the component, such as schemas, installTime and privateProperties,
     * keep their defaults; upgradeType is set to AUTO instead of UNKNOWN.
     */
    public static LocalComponentInfo fromVitaComponent(IVitaComponent vitaComponent) {
        LocalComponentInfo info = new LocalComponentInfo();
        info.uniqueName = vitaComponent.uniqueName();
        info.compIdMd5 = Md5Util.md5OfString(vitaComponent.uniqueName());
        info.dirName = vitaComponent.dirName();
        info.version = vitaComponent.version();
        info.type = vitaComponent.type();
        info.buildNumber = vitaComponent.buildNumber();
        info.upgradeType = UPGRADE_TYPE_AUTO;
        return info;
    }

    @Override
    public String toString() {
        return uniqueName + ":" + version;
    }

    /**
     * 组件ID
     */
    public String getCompId() {
        return uniqueName;
    }

    /**
     * 获取组件版本
     */
    public String getCompVersion() {
        return version;
    }

    /**
     * Recomputes the hash from getCompId when the cached value is null or empty, and keeps it for
     * later calls.
     */
    public String getCompIdMd5() {
        if (StringUtils.isEmpty(compIdMd5)) {
            compIdMd5 = Md5Util.md5OfString(getCompId());
        }
        return compIdMd5;
    }

}
