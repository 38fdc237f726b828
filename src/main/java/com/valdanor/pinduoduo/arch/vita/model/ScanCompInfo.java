/*
 * Serializable record of a scanned component: id, full download URL, directory name, schemas and
 * install time, mapped to JSON names through Gson. isValid requires the first three to be
 * non-empty. Equality compares id, URL, directory and schemas but not install time, while the hash
 * uses only the id.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.basekit.util.ObjectUtil;

import java.io.Serializable;
import java.util.List;

public class ScanCompInfo implements Serializable {
    /**
     * 组件id
     */
    @SerializedName("cpnt_id")
    public String componentId;
    /**
     * 组件完整的下载URL
     */
    @SerializedName("full_url")
    public String fullUrl;
    /**
     * 组件的路径信息
     */
    @SerializedName("dir_name")
    public String dirName;
    @SerializedName("dir_schemas")
    public List<String> schemas;

    @SerializedName("comp_install_time")
    private long compInstallTime;

    public long getCompInstallTime() {
        return compInstallTime;
    }

    public void setCompInstallTime(long compInstallTime) {
        this.compInstallTime = compInstallTime;
    }

    /**
     * Schemas and install time are not checked, so a record with null schemas can still be valid.
     */
    public boolean isValid(){
        return !TextUtils.isEmpty(componentId) && !TextUtils.isEmpty(fullUrl) && !TextUtils.isEmpty(dirName);
    }


    @Override
    public String toString() {
        return "ScanCompInfo{" +
                "component_id='" + componentId + '\'' +
                "full_url='" + fullUrl + '\'' +
                "dir_name='" + dirName + '\'' +
                "dir_schemas='" + schemas + '\'' +
                "comp_install_time='" + compInstallTime + '\'' +
                '}';
    }

    /**
     * Uses instanceof, so a subclass instance can compare equal to an instance of this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScanCompInfo)) return false;

        ScanCompInfo that = (ScanCompInfo) o;

        if (!ObjectUtil.isEqual(componentId, that.componentId)) return false;
        if (!ObjectUtil.isEqual(fullUrl, that.fullUrl)) return false;
        if (!ObjectUtil.isEqual(dirName, that.dirName)) return false;
        return ObjectUtil.isEqual(schemas, that.schemas);
    }

    @Override
    public int hashCode() {
        // Only the id feeds the hash; with a null id it falls back to the identity hash.
        return componentId != null ? componentId.hashCode() : super.hashCode();
    }
}
