/*
 * Describes a file resolved by URI: its absolute path plus the owning component's id, version and
 * install time, with no setters. Equality and hashing cover all four fields, so the same path with
 * a different install time counts as a different file.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo;

import java.util.Objects;

public class VitaUriFile {
    /**
     * 绝对路径
     */
    private final String path;
    /**
     * 组件id
     */
    private String compId;
    /**
     * 组件版本
     */
    private String compVersion;
    /**
     * 组件安装时间
     */
    private long compInstallTime;


    /**
     * Leaves id and version null and install time 0.
     */
    public VitaUriFile(String path) {
        this.path = path;
    }

    public VitaUriFile(UriInfo uriInfo, long compInstallTime) {
        // A null absolute path becomes an empty string, so path is not null when equals
        // dereferences it.
        this.path = uriInfo.absolutePath != null ? uriInfo.absolutePath : "";
        this.compId = uriInfo.compId;
        this.compVersion = uriInfo.version;
        this.compInstallTime = compInstallTime;
    }

    public String getPath() {
        return path;
    }

    public String getCompId() {
        return compId;
    }

    public String getCompVersion() {
        return compVersion;
    }

    public long getCompInstallTime() {
        return compInstallTime;
    }


    /**
     * The getClass comparison excludes subclasses; the primitive install time is compared first,
     * before any object field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VitaUriFile vitaUriFile = (VitaUriFile) o;

        if (compInstallTime != vitaUriFile.compInstallTime) return false;
        if (!path.equals(vitaUriFile.path)) return false;
        if (!Objects.equals(compId, vitaUriFile.compId))
            return false;
        return Objects.equals(compVersion, vitaUriFile.compVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, compId, compVersion, compInstallTime);
    }

    @Override
    public String toString() {
        return "VitaUriFile{" +
                "path='" + path + '\'' +
                ", compId='" + compId + '\'' +
                ", compVersion='" + compVersion + '\'' +
                ", compInstallTime=" + compInstallTime +
                '}';
    }
}
