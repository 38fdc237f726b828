/*
 * Describes one package variant of a component for the CDN check request, serialized by Gson under
 * the snake_case keys below. The three static factories copy unique name, deploy id, build number
 * and security level from a RemoteComponentInfo. They differ only in the diff flag and compression
 * type: a BR diff, a BR full package, or a 7z full package. CDNCheckHelper calls them for each
 * component to build the request body.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.cdn;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.inner.VitaFileManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;

import java.io.Serializable;

public class CDNCheckCompInfo implements Serializable {

    @SerializedName("component_id")
    public String uniqueName;

    @SerializedName("build_no")
    public String buildNo;

    @SerializedName("compress_type")
    public int compressType = CompressType.BR;

    @SerializedName("diff_algorithm")
    public int diffAlgorithm = 0;

    @SerializedName("diff")
    public boolean diff = false;

    @SerializedName("old_build_no")
    public String oldBuildNo;

    @SerializedName("deploy_id")
    public long deployId;

    @SerializedName("security_level")
    public int securityLevel;

    public interface CompressType {
        int BR = 0;
        int ZIP = 1;
        int Z7 = 2;
    }

    /**
     * Builds the BR diff variant, where oldBuildNo names the locally installed build the diff
     * would apply to. If VitaFileManager.get() returns null, or no local component is found under
     * uniqueName, oldBuildNo stays null and the rest of the entry is still returned.
     */
    public static CDNCheckCompInfo buildDiffBr(RemoteComponentInfo info) {
        CDNCheckCompInfo diffInfo = new CDNCheckCompInfo();
        diffInfo.diff = true;
        diffInfo.compressType = CompressType.BR;
        diffInfo.uniqueName = info.uniqueName;
        diffInfo.deployId = info.deployId;
        diffInfo.buildNo = info.buildNumber;
        // 1 selects the zip diff algorithm, 0 the default one
        diffInfo.diffAlgorithm = ABUtils.isSupportZipDiff() ? 1 : 0;
        diffInfo.securityLevel = info.securityLevel;
        VitaFileManager vitaFileManager = VitaFileManager.get();
        if (vitaFileManager == null) {
            return diffInfo;
        }

        LocalComponentInfo localComponentInfo = vitaFileManager.getLocalComponent(diffInfo.uniqueName);

        if (localComponentInfo != null) {
            diffInfo.oldBuildNo = localComponentInfo.buildNumber;
        }
        return diffInfo;
    }

    /**
     * Full BR package: the same fields as the diff variant, but diff is false and oldBuildNo is
     * never set, so no local lookup is made.
     */
    public static CDNCheckCompInfo buildFullBr(RemoteComponentInfo info) {
        CDNCheckCompInfo fullInfo = new CDNCheckCompInfo();
        fullInfo.diff = false;
        fullInfo.compressType = CompressType.BR;
        fullInfo.uniqueName = info.uniqueName;
        fullInfo.deployId = info.deployId;
        fullInfo.buildNo = info.buildNumber;
        fullInfo.diffAlgorithm = ABUtils.isSupportZipDiff() ? 1 : 0;
        fullInfo.securityLevel = info.securityLevel;
        return fullInfo;
    }

    /**
     * Full 7z package, identical to buildFullBr except that compressType is Z7.
     */
    public static CDNCheckCompInfo buildFull7z(RemoteComponentInfo info) {
        CDNCheckCompInfo fullInfo7z = new CDNCheckCompInfo();
        fullInfo7z.diff = false;
        fullInfo7z.compressType = CompressType.Z7;
        fullInfo7z.uniqueName = info.uniqueName;
        fullInfo7z.deployId = info.deployId;
        fullInfo7z.buildNo = info.buildNumber;
        fullInfo7z.diffAlgorithm = ABUtils.isSupportZipDiff() ? 1 : 0;
        fullInfo7z.securityLevel = info.securityLevel;
        return fullInfo7z;
    }
}
