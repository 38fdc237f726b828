/*
 * Gson model of the CDN check response, holding one CDNCheckCompResult for each requested variant.
 * CDNCheckHelper reads allowDownload (the server's "success" key), compId and buildNo to pick
 * downloads. It reads code, compressType and diff to deprecate missing BR packages.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.cdn;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CDNCheckResp implements Serializable {
    @SerializedName("components")
    public List<CDNCheckCompResult> objectList = new ArrayList<CDNCheckCompResult>();

    public static class CDNCheckCompResult implements Serializable {
        @SerializedName("component_id")
        public String compId;

        @SerializedName("build_no")
        public String buildNo;

        @SerializedName("success")
        public boolean allowDownload;

        @SerializedName("diff")
        public boolean diff = false;

        @SerializedName("compress_type")
        public int compressType = CDNCheckCompInfo.CompressType.BR;

        @SerializedName("diff_algorithm")
        public int diffAlgorithm;

        @SerializedName("security_level")
        public int securityLevel;

        @SerializedName("code")
        public int code;
    }
}
