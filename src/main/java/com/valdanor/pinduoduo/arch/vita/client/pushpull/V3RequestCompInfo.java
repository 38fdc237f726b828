/*
 * Request-side form of a component's metadata: its id, basic info md5 and release records, with
 * Gson names for serialization. fromV3CompInfo builds it from a V3RespCompInfo, and
 * getDefaultVersion reads the records to pick the version reported as default.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class V3RequestCompInfo implements Serializable {
    @SerializedName("cpnt_id")
    protected String compId;
    @SerializedName("release_list")
    protected List<ReleaseRecord> recordList = new ArrayList<>();
    @SerializedName("basic_info_md5")
    protected String basicInfoMd5;

    public String getCompId() {
        return compId;
    }

    /**
     * Returns the version of the first record with release status 2, else "0.0.0". For example,
     * records with statuses 1, 2, 2 and versions 1.0, 1.1, 1.2 give 1.1, and an empty list gives
     * 0.0.0.
     */
    public String getDefaultVersion() {
        if (!MapUtils.isEmpty(recordList)) {
            for (ReleaseRecord record : recordList) {
                if (record.releaseStatus == 2) {
                    return record.version;
                }
            }
        }
        return "0.0.0";
    }

    /**
     * Copies the id and md5 and turns each response record into a ReleaseRecord in the same order.
     * The record list is replaced by a new list rather than filling the default one.
     */
    public static V3RequestCompInfo fromV3CompInfo(V3RespCompInfo respCompInfo) {
        V3RequestCompInfo requestCompInfo = new V3RequestCompInfo();
        requestCompInfo.compId = respCompInfo.compId;
        requestCompInfo.basicInfoMd5 = respCompInfo.basicInfoMd5;
        requestCompInfo.recordList = new ArrayList<>();
        for (V3RespCompInfo.V3CompRecord respRecord : respCompInfo.recordList) {
            requestCompInfo.recordList.add(new ReleaseRecord(respRecord));
        }
        return requestCompInfo;
    }

    public static List<V3RequestCompInfo> fromV3CompInfo(List<V3RespCompInfo> compInfoList) {
        List<V3RequestCompInfo> list = new ArrayList<>();
        for (V3RespCompInfo v3RespCompInfo : compInfoList) {
            list.add(fromV3CompInfo(v3RespCompInfo));
        }
        return list;
    }

    /**
     * Field defaults apply only through the no-arg constructor. The copy constructor overwrites
     * all five fields, including the version bounds, with the record's values.
     */
    protected static class ReleaseRecord implements Serializable {
        @SerializedName("release_status")
        public int releaseStatus = 2;
        @SerializedName("min_app_version")
        protected String minVersion = "-∞";
        @SerializedName("max_app_version")
        protected String maxVersion = "+∞";
        @SerializedName("version")
        public String version;
        @SerializedName("build_no")
        public String buildNum;

        public ReleaseRecord() {
        }

        public ReleaseRecord(V3RespCompInfo.V3CompRecord record) {
            releaseStatus = record.releaseStatus;
            version = record.version;
            buildNum = record.buildNumber;
            minVersion = record.minVersion;
            maxVersion = record.maxVersion;
        }
    }
}
