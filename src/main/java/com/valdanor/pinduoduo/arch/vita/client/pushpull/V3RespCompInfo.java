/*
 * Holds one component's server-side description in a V3 layout: shared base fields plus a list of
 * version records, each tagged with a release status (2 release, 1 gray). It is filled by Gson
 * from JSON, carried across processes through Parcelable, or built from and merged with flat
 * PushRemoteComponentInfo objects. buildReleaseCompInfo and buildGrayCompInfo flatten it back into
 * one PushRemoteComponentInfo per status. The update methods replace records by status and
 * version, and the version getters and checks read the first matching record.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class V3RespCompInfo implements Parcelable, Serializable {
    /**
     * Compared with the incoming uniqueName in updateRemoteInfo, so a mismatch makes that update a
     * no-op.
     */
    @SerializedName("cpnt_id")
    public String compId = "";

    @SerializedName("auto_upgrade")
    public boolean autoUpgrade = true;

    @SerializedName("background_download")
    public boolean backgroundDownload = false;

    @SerializedName("cpnt_sort")
    public int sort;

    @SerializedName("sort_seq")
    public int sortSeq;

    @SerializedName("type")
    public String type;

    @SerializedName("dir_name")
    public String dirName;

    @SerializedName("mcm_group_en_name")
    public String mcmGroupEnName = "";

    @SerializedName("private_properties")
    public String privateProperties;

    @SerializedName("basic_info_md5")
    public String basicInfoMd5;

    /**
     * The update methods keep at most one release and one gray record. A list parsed from JSON is
     * taken as it arrives, and every reader uses the first record with the wanted status.
     */
    @SerializedName("release_list")
    public List<V3CompRecord> recordList = new ArrayList<>();

    public static class V3CompRecord implements Parcelable, Serializable {
        @SerializedName("version")
        public String version;

        @SerializedName("release_stage")
        public int releaseStage;

        @SerializedName("build_no")
        public String buildNumber;

        @SerializedName("deploy_id")
        public long deployId;

        @SerializedName("security_key")
        public String securityKey;

        @SerializedName("security_level")
        public int securityLevel;

        // 2: release, 1: gray
        @SerializedName("release_status")
        public int releaseStatus = 2;

        /**
         * Gson uses the no-argument constructor here, so these defaults stay when JSON omits the
         * bounds. Both bounds feed VersionUtils.isHitAppVersion in isValid.
         */
        @SerializedName("max_app_version")
        public String maxVersion = "+∞";

        @SerializedName("min_app_version")
        public String minVersion = "-∞";

        public V3CompRecord() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a
         * field requires changing both methods together, or every later field is misread.
         */
        protected V3CompRecord(Parcel in) {
            version = in.readString();
            releaseStage = in.readInt();
            buildNumber = in.readString();
            deployId = in.readLong();
            securityKey = in.readString();
            securityLevel = in.readInt();
            releaseStatus = in.readInt();
            maxVersion = in.readString();
            minVersion = in.readString();
        }

        public static final Creator<V3CompRecord> CREATOR = new Creator<V3CompRecord>() {
            @Override
            public V3CompRecord createFromParcel(Parcel in) {
                return new V3CompRecord(in);
            }

            @Override
            public V3CompRecord[] newArray(int size) {
                return new V3CompRecord[size];
            }
        };

        /**
         * Copies the per-version fields of a flat component, including its releaseStatus as given.
         * The outer class's update methods then overwrite that status with 1 or 2.
         */
        public V3CompRecord(PushRemoteComponentInfo component) {
            version = component.version;
            releaseStage = component.releaseStage;
            buildNumber = component.buildNumber;
            deployId = component.deployId;
            securityKey = component.securityKey;
            securityLevel = component.securityLevel;
            releaseStatus = component.releaseStatus;
            maxVersion = component.maxVersion;
            minVersion = component.minVersion;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(version);
            dest.writeInt(releaseStage);
            dest.writeString(buildNumber);
            dest.writeLong(deployId);
            dest.writeString(securityKey);
            dest.writeInt(securityLevel);
            dest.writeInt(releaseStatus);
            dest.writeString(maxVersion);
            dest.writeString(minVersion);
        }
    }

    public static final Creator<V3RespCompInfo> CREATOR = new Creator<V3RespCompInfo>() {
        @Override
        public V3RespCompInfo createFromParcel(Parcel in) {
            return new V3RespCompInfo(in);
        }

        @Override
        public V3RespCompInfo[] newArray(int size) {
            return new V3RespCompInfo[size];
        }
    };

    public V3RespCompInfo() {
    }

    /**
     * Mirrors writeToParcel field for field. The booleans travel as one byte each, and any nonzero
     * byte reads as true.
     */
    protected V3RespCompInfo(Parcel in) {
        compId = in.readString();
        autoUpgrade = in.readByte() != 0;
        backgroundDownload = in.readByte() != 0;
        sort = in.readInt();
        sortSeq = in.readInt();
        type = in.readString();
        dirName = in.readString();
        mcmGroupEnName = in.readString();
        privateProperties = in.readString();
        basicInfoMd5 = in.readString();
        recordList = in.createTypedArrayList(V3CompRecord.CREATOR);
    }

    /**
     * Yields an info with exactly one record, whose status is the component's own. compId comes
     * from uniqueName through updateBaseInfo.
     */
    public V3RespCompInfo(PushRemoteComponentInfo component) {
        updateBaseInfo(component);
        recordList = new ArrayList<>();
        recordList.add(new V3CompRecord(component));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(compId);
        dest.writeByte((byte) (autoUpgrade ? 1 : 0));
        dest.writeByte((byte) (backgroundDownload ? 1 : 0));
        dest.writeInt(sort);
        dest.writeInt(sortSeq);
        dest.writeString(type);
        dest.writeString(dirName);
        dest.writeString(mcmGroupEnName);
        dest.writeString(privateProperties);
        dest.writeString(basicInfoMd5);
        dest.writeTypedList(recordList);
    }

    /**
     * Returns the first record with status 2, flattened with the base fields, or null when only
     * gray records or none exist.
     */
    public PushRemoteComponentInfo buildReleaseCompInfo() {
        for (V3CompRecord record : recordList) {
            if (record.releaseStatus == 2) {
                PushRemoteComponentInfo component = buildRemoteInfo(record);
                component.releaseStatus = 2;
                return component;
            }
        }
        return null;
    }

    /**
     * Gray counterpart of buildReleaseCompInfo: it uses the first status 1 record, or returns
     * null.
     */
    public PushRemoteComponentInfo buildGrayCompInfo() {
        for (V3CompRecord record : recordList) {
            if (record.releaseStatus == 1) {
                PushRemoteComponentInfo component = buildRemoteInfo(record);
                component.releaseStatus = 1;
                return component;
            }
        }
        return null;
    }

    /**
     * Merges the shared base fields with one record's version fields. basicInfoMd5 is not carried
     * over. assembleV3Info runs only after every field above has been set.
     */
    private PushRemoteComponentInfo buildRemoteInfo(V3CompRecord record) {
        PushRemoteComponentInfo localCompInfo = new PushRemoteComponentInfo();
        localCompInfo.uniqueName = compId;
        localCompInfo.autoUpgrade = autoUpgrade;
        localCompInfo.backgroundDownload = backgroundDownload;
        localCompInfo.sort = sort;
        localCompInfo.sortSeq = sortSeq;
        localCompInfo.type = type;
        localCompInfo.dirName = dirName;
        localCompInfo.mcmGroupEnName = mcmGroupEnName;
        localCompInfo.privateProperties = privateProperties;

        localCompInfo.securityLevel = record.securityLevel;
        localCompInfo.version = record.version;
        localCompInfo.buildNumber = record.buildNumber;
        localCompInfo.securityKey =  record.securityKey;
        localCompInfo.deployId = record.deployId;
        localCompInfo.releaseStage = record.releaseStage;
        localCompInfo.maxVersion = record.maxVersion;
        localCompInfo.minVersion = record.minVersion;

        localCompInfo.operation = 1;

        localCompInfo.assembleV3Info();

        return localCompInfo;
    }

    /**
     * Ignores components for another id; TextUtils.equals treats two nulls as equal. Base fields
     * are always overwritten, and any status other than 2 is handled as gray.
     */
    public void updateRemoteInfo(PushRemoteComponentInfo component) {
        if (!TextUtils.equals(component.uniqueName, compId)) {
            return;
        }

        updateBaseInfo(component);

        if (component.releaseStatus == 2) {
            updateReleaseRemoteInfo(component);
        } else {
            updateGrayRemoteInfo(component);
        }
    }

    private void updateBaseInfo(PushRemoteComponentInfo component) {
        autoUpgrade = component.autoUpgrade;
        backgroundDownload = component.backgroundDownload;
        compId = component.uniqueName;
        sort = component.sort;
        sortSeq = component.sortSeq;
        type = component.type;
        mcmGroupEnName = component.mcmGroupEnName;
        privateProperties = component.privateProperties;
        dirName = component.dirName;
        basicInfoMd5 = component.basicInfoMd5;
    }

    /**
     * Drops every release record and any gray record with the incoming version, then appends the
     * new release. Example: [release 1.0, gray 1.1] plus release 1.1 gives [release 1.1]; plus
     * release 1.2 gives [gray 1.1, release 1.2].
     */
    private void updateReleaseRemoteInfo(PushRemoteComponentInfo component) {
        Iterator<V3CompRecord> iterator = recordList.iterator();
        while (iterator.hasNext()) {
            V3CompRecord record = iterator.next();
            if (record.releaseStatus == 2) {
                iterator.remove();
            }

            // The two conditions check different statuses, so a record is never removed twice from
            // the same iterator.
            if (record.releaseStatus == 1
                    && TextUtils.equals(component.version, record.version)) {
                iterator.remove();
            }
        }

        V3CompRecord newRecord = new V3CompRecord(component);
        newRecord.releaseStatus = 2;
        recordList.add(newRecord);
    }

    /**
     * Drops every gray record, and adds the new gray only if no release record already has that
     * version. Example: [release 1.1, gray 1.0] plus gray 1.1 gives [release 1.1]; plus gray 1.2
     * gives [release 1.1, gray 1.2].
     */
    private void updateGrayRemoteInfo(PushRemoteComponentInfo component) {
        boolean isInsert = true;
        Iterator<V3CompRecord> iterator = recordList.iterator();
        while (iterator.hasNext()) {
            V3CompRecord record = iterator.next();
            if (record.releaseStatus == 1) {
                iterator.remove();
            }

            if (record.releaseStatus == 2
                    && TextUtils.equals(record.version, component.version)) {
                isInsert = false;
            }
        }

        if (isInsert) {
            V3CompRecord newRecord = new V3CompRecord(component);
            newRecord.releaseStatus = 1;
            recordList.add(newRecord);
        }
    }

    /**
     * True as soon as any record's app-version range is hit. An empty list returns false.
     */
    public boolean isValid() {
        for (V3CompRecord record : recordList) {
            if (VersionUtils.isHitAppVersion(record.minVersion, record.maxVersion)) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty or null local version counts as outdated whenever a record exists. Otherwise the
     * result is true if any record's version is larger. Example: "" with one record gives true,
     * and "" with no records reaches the empty loop and gives false.
     */
    public boolean hasNewVersion(String localVersion) {
        if (TextUtils.isEmpty(localVersion) && recordList.size() != 0) {
            return true;
        }

        for (V3CompRecord record : recordList) {
            if (VersionUtils.leftLargerRightVersion(record.version, localVersion)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first gray record's version, or null when there is none.
     */
    public String getGrayVersion() {
        for (V3CompRecord record : recordList) {
            if (record.releaseStatus == 1) {
                return record.version;
            }
        }

        return null;
    }

    /**
     * Returns the first release record's version, or null when there is none.
     */
    public String getReleaseVersion() {
        for (V3CompRecord record : recordList) {
            if (record.releaseStatus == 2) {
                return record.version;
            }
        }

        return null;
    }
}
