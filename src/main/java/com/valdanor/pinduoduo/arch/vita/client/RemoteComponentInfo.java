/*
 * Holds one component's remote configuration, including download URLs and their signs for zip, 7z
 * and brotli archives in both full and diff form. The URL fields either arrive already filled, or
 * assembleV3Info builds them: full URLs from the v3 host, build number and name, and diff URLs
 * from the local build number when a local copy exists. The get*Pair methods then wrap each URL
 * with its sign and cache the result, so any URL change must happen before the first get.
 * Instances cross processes through Parcel, and toLocalComponentInfo copies a subset of the fields
 * into a LocalComponentInfo.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.f.e;

import com.google.a.a.c_2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Vita 后台配置的组件对象
 */
public class RemoteComponentInfo implements Parcelable, Serializable {

    /**
     * Base path that assembleV3Info appends to the v3 host when securityLevel is not 1; AES_PATH
     * takes its place when securityLevel is 1.
     */
    private static final String PATH = "/volantis3-open/component";
    private static final String AES_PATH = "/volantis3-open/aes/component";
    private static final long serialVersionUID = 1100137145977990501L;

    /**
     * 支持增量下载, 0 不支持， 1 支持
     */
    @c_2(a = "diff_flag")
    public boolean supportDiff;

    /**
     * true: 新版 false：旧版
     */
    public boolean isV3Comp = false;

    /**
     * 唯一标记 id，只请求某些组件的时候需要，可以不填
     */
    @c_2(a = "id")
    public long id;

    /**
     * zip 包大小，或增量包的大小。填 0 代表采用老的不带大小的协议
     */
    @c_2(a = "size")
    public int size;

    /**
     * 配置多条增量更新升级路径
     */
    @c_2(a = "diff_info")
    public List<DiffInfo> diffInfoList;

    public String diffType = "";

    /**
     * 组件独占的名称
     */
    @c_2(a = "cpnt_id")
    public String uniqueName = "";

    /**
     * 组件版本
     */
    @c_2(a = "version")
    public String version;

    /**
     * 编译版本号
     */
    @c_2(a = "build_no")
    public String buildNumber;

    /**
     * 组件状态，0：下线，1：上线
     */
    @c_2(a = "release_status")
    public int releaseStatus = 2;

    /**
     * 升级方式。0 后台不自动升级， 1 后台自动升级。默认是 1
     */
    @c_2(a = "auto_upgrade")
    public boolean autoUpgrade = true;

    /**
     * 是否是后台下载的组件。0 前台下载, 1 后台下载。默认是 0
     */
    @c_2(a = "background_download")
    public boolean backgroundDownload = false;

    /**
     * 配置版本号
     */
    @c_2(a = "deploy_time")
    private long deployTime;

    @c_2(a = "cpnt_sort")
    public int sort;

    @c_2(a = "sort_seq")
    public int sortSeq;

    /** 组件目录名 */
    @c_2(a = "dir_name")
    public String dirName;


    /**
     * 预留字段，暂时，组件类型定义，1-RN组件，2-静态资源，3-Android
     */
    @c_2(a = "type")
    public String type;

    /**
     * 组件自定义的属性，不包含全量和增量类型的字段
     */
    @c_2(a = "private_properties")
    public String privateProperties;

    /**
     * 组件安全保护等级 0-不加密， 1-AES加密
     */
    @c_2(a = "security_level")
    public int securityLevel;

    /**
     * 组件属性伪名，注意与离线包的组件属性的 en_name 区分开
     */
    @c_2(a = "mcm_group_en_name")
    public String mcmGroupEnName = "";

    /**
     * 配置生成时刻。毫秒时间戳。
     */
    @c_2(a = "deploy_id")
    public long deployId;

    /**
     * 组件安全key，设置了保护等级应取此字段对应的值
     */
    @c_2(a = "security_key")
    public String securityKey;

    /**
     * 是否是离线专用版本 0-非离线专用, 1-离线专用(适用于无此组件资源的设备)
     */
    @c_2(a = "offline")
    public boolean offlineFlag = false;

    /**
     * zip 包下载地址
     */
    @c_2(a = "url")
    private String zipFullUrl = "";

    /**
     * Sign for zipFullUrl, paired with it in getZipFullPair; each sign field below is paired the
     * same way with the URL field declared just before it.
     */
    @c_2(a = "signkey")
    private String zipFullSign = "";

    @c_2(a = "zip_diff_url")
    private String zipDiffUrl = "";

    @c_2(a = "zip_diff_signkey")
    private String zipDiffSign = "";

    @c_2(a = "url_sevenz")
    private String z7FullUrl = "";

    @c_2(a = "signkey_sevenz")
    private String z7FullSign = "";

    @c_2(a = "sevenz_diff_url")
    private String z7DiffUrl = "";

    @c_2(a = "sevenz_diff_signkey")
    private String z7DiffSign = "";

    @c_2(a = "url_brotli")
    private String brotliFullUrl = "";

    @c_2(a = "signkey_brotli")
    private String brotliFullSign = "";

    @c_2(a = "brotli_diff_url")
    private String brotliDiffUrl = "";

    @c_2(a = "brotli_diff_signkey")
    private String brotliDiffSign = "";

    /**
     * 自定义 schemas 协议开放给业务使用
     */
    @c_2(a = "dir_schemas")
    public List<String> schemas;

    /**
     * 当MCM发布状态设置为 2-计划发布 时，为定义 前近彩蛋 预留通道
     */
    @c_2(a = "release_stage")
    public int releaseStage;

    /**
     * 允许升级版本，格式为 [1.0.1, 1.0.2, 1.0.3]
     */
    @c_2(a = "allow_upgrade_versions")
    public String allowUpgradeVersions;

    /**
     * Caches for the get*Pair methods: each stays null until its getter first runs and is then
     * reused, so URL changes made later by assembleV3Info, deprecateBrDiff or deprecateBrDFull do
     * not reach it.
     */
    private e<String, String> z7FullPair;
    private e<String, String> z7DiffPair;
    private e<String, String> zipFullPair;
    private e<String, String> zipDiffPair;
    private e<String, String> brFullPair;
    private e<String, String> brDiffPair;


    /**
     * Leaves every field at its declared default: uniqueName and the URL and sign fields empty,
     * releaseStatus 2, autoUpgrade true, isV3Comp false.
     */
    public RemoteComponentInfo() {
    }


    public static final Parcelable.Creator<RemoteComponentInfo> CREATOR = new Parcelable.Creator<RemoteComponentInfo>() {
        @Override
        public RemoteComponentInfo createFromParcel(Parcel in) {
            return new RemoteComponentInfo(in);
        }

        @Override
        public RemoteComponentInfo[] newArray(int size) {
            return new RemoteComponentInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in exactly the order writeToParcel writes, which is 17 fields with each boolean as
     * one byte. Fields that are not carried, such as supportDiff, isV3Comp, releaseStatus,
     * offlineFlag, the URLs and signs, diffInfoList and schemas, keep their declared defaults, so
     * an unparceled copy has empty download URLs.
     */
    protected RemoteComponentInfo(Parcel in) {
        id = in.readLong();
        size = in.readInt();
        uniqueName = in.readString();
        buildNumber = in.readString();
        sort = in.readInt();
        sortSeq = in.readInt();
        version = in.readString();
        dirName = in.readString();
        type = in.readString();
        privateProperties = in.readString();
        autoUpgrade = in.readByte() != 0;
        backgroundDownload = in.readByte() != 0;
        securityLevel = in.readInt();
        mcmGroupEnName = in.readString();
        deployId = in.readLong();
        securityKey = in.readString();
        releaseStage = in.readInt();
    }

    /**
     * The field order here is the wire format the Parcel constructor reads back, so any added
     * field must go at the same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(size);
        dest.writeString(uniqueName);
        dest.writeString(buildNumber);
        dest.writeInt(sort);
        dest.writeInt(sortSeq);
        dest.writeString(version);
        dest.writeString(dirName);
        dest.writeString(type);
        dest.writeString(privateProperties);
        dest.writeByte((byte) (autoUpgrade ? 1 : 0));
        dest.writeByte((byte) (backgroundDownload ? 1 : 0));
        dest.writeInt(securityLevel);
        dest.writeString(mcmGroupEnName);
        dest.writeLong(deployId);
        dest.writeString(securityKey);
        dest.writeInt(releaseStage);
    }

    @Override
    public String toString() {
        // Joins name and version with a colon: uniqueName "home" and version "1.2.0" give
        // "home:1.2.0".
        return uniqueName + ":" + version;
    }


    /**
     * Builds the value from z7FullUrl and z7FullSign through e.a on the first call and returns
     * that same cached instance afterwards; the five getters below follow the same pattern with
     * their own URL and sign.
     */
    public e<String, String> getZ7FullPair() {
        if (z7FullPair == null) {
            z7FullPair = e.a(z7FullUrl, z7FullSign);
        }
        return z7FullPair;
    }

    public e<String, String> getZ7DiffPair() {
        if (z7DiffPair == null) {
            z7DiffPair = e.a(z7DiffUrl, z7DiffSign);
        }
        return z7DiffPair;
    }


    public e<String, String> getZipFullPair() {
        if (zipFullPair == null) {
            zipFullPair = e.a(zipFullUrl, zipFullSign);
        }
        return zipFullPair;
    }

    public e<String, String> getZipDiffPair() {
        if (zipDiffPair == null) {
            zipDiffPair = e.a(zipDiffUrl, zipDiffSign);
        }
        return zipDiffPair;
    }

    public e<String, String> getBrFullPair() {
        if (brFullPair == null) {
            brFullPair = e.a(brotliFullUrl, brotliFullSign);
        }
        return brFullPair;
    }

    public e<String, String> getBrDiffPair() {
        if (brDiffPair == null) {
            brDiffPair = e.a(brotliDiffUrl, brotliDiffSign);
        }
        return brDiffPair;
    }

    /**
     * Copies only the descriptive fields into a new LocalComponentInfo. autoUpgrade becomes
     * upgradeType 1 when true and 0 when false. schemas is assigned by reference, so both objects
     * share one list.
     */
    public static LocalComponentInfo toLocalComponentInfo(RemoteComponentInfo ri) {
        LocalComponentInfo info = new LocalComponentInfo();
        info.uniqueName = ri.uniqueName;
        info.dirName = ri.dirName;
        info.version = ri.version;
        info.type = ri.type;
        info.buildNumber = ri.buildNumber;
        info.privateProperties = ri.privateProperties;
        info.upgradeType = ri.autoUpgrade ? 1 : 0;
        info.mcmGroupEnName = ri.mcmGroupEnName;
        info.schemas = ri.schemas;
        return info;
    }

    /**
     * Sets isV3Comp and always overwrites the three full URLs. The diff URLs are overwritten only
     * when the file manager returns a local component; otherwise they keep whatever they held
     * before. Sign fields are left unchanged. Call this before any get*Pair method, since those
     * cache their first result.
     */
    public void assembleV3Info() {
        // v3 配置，手动拼一下下载地址，并且设置差量唯一标记
        isV3Comp = true;

        String host = VitaContext.getVitaProvider().provideV3ComponentDownloadHost();
        String componentPath = host;
        // Only securityLevel 1 selects the AES path; 0 or any other value uses PATH.
        if (securityLevel == 1) {
            componentPath += AES_PATH;
        } else {
            componentPath += PATH;
        }

        // Example: host H, securityLevel 0, buildNumber "42" and uniqueName "home" give
        // H/volantis3-open/component/42/home.br; the 7z and zip lines differ only in the
        // extension.
        brotliFullUrl =  componentPath + String.format("/%s/%s.%s" , buildNumber, uniqueName, "br");
        z7FullUrl = componentPath +    String.format("/%s/%s.%s" , buildNumber, uniqueName, "7z");
        zipFullUrl = componentPath+    String.format("/%s/%s.%s" , buildNumber, uniqueName, "zip");

        // supportDiff is recomputed here from local presence alone, replacing any earlier value.
        LocalComponentInfo local = VitaContext.getVitaFileManager().getLocalComponent(uniqueName);
        supportDiff = local != null;
        if (local != null) {
            // 本地组件存在，才说明可以做增量更新
            String brotli_diff_path = componentPath + "/diff/";
            // 本地没有构建号时用 0
            String buildNo = "0";
            if (!TextUtils.isEmpty(local.buildNumber)) {
                buildNo = local.buildNumber;
            }

            // Continuing the example with a local build number of "40", this gives
            // H/volantis3-open/component/diff/0/40/42/home.br, that is diff/0/<local
            // build>/<remote build>/<name>.<ext>; the 7z and zip diff URLs below use the same
            // layout.
            brotliDiffUrl = brotli_diff_path +  String.format("0/%s/%s/%s.%s" , buildNo, buildNumber, uniqueName, "br");

            String z7_diff_path = componentPath + "/diff/";
            z7DiffUrl = z7_diff_path + String.format("0/%s/%s/%s.%s" , buildNo, buildNumber, uniqueName, "7z");

            String zip_diff_path = componentPath + "/diff/";
            zipDiffUrl = zip_diff_path + String.format("0/%s/%s/%s.%s" , buildNo, buildNumber, uniqueName, "zip");
        }
    }

    /**
     * Blanks the brotli diff URL. This reaches getBrDiffPair only if that getter has not run yet,
     * because its result is cached.
     */
    public void deprecateBrDiff() {
        brotliDiffUrl = "";
    }

    /**
     * Same as deprecateBrDiff, but for the brotli full URL and getBrFullPair.
     */
    public void deprecateBrDFull() {
        brotliFullUrl = "";
    }


    /**
     * One upgrade route starting from fromVersion, with a diff URL and sign for each archive
     * format. It is declared as an inner class, so each instance is bound to an enclosing
     * RemoteComponentInfo.
     */
    public class DiffInfo implements Serializable {

        @c_2(a = "from_version")
        String fromVersion;

        @c_2(a = "zip_diff_url")
        String zipDiffUrl;

        @c_2(a = "zip_diff_signkey")
        String zipDiffSignkey;

        /**
         * 7z 的增量包地址
          */
        @c_2(a = "sevenz_diff_url")
        String sevenzDiffUrl;

        @c_2(a = "sevenz_diff_signkey")
        String sevenzDiffSignKey;

        /**
         * brotli 的增量包地址
         */
        @c_2(a = "brotli_diff_url")
        String brotliDiffUrl;

        @c_2(a = "brotli_diff_signkey")
        String brotliDiffSignKey;


        /**
         * Returns false when either fromVersion or basedVersion is null or empty. Otherwise it
         * passes basedVersion through the file manager's getVersion and checks whether that result
         * equals fromVersion exactly, so the comparison uses getVersion's output rather than
         * basedVersion itself.
         */
        public boolean isHitVersion(String basedVersion) {
            if (TextUtils.isEmpty(fromVersion) || TextUtils.isEmpty(basedVersion)) {
                return false;
            } else {
                String localIgnoreSmallVersion = VitaContext.getVitaFileManager().getVersion(basedVersion);
                return TextUtils.equals(fromVersion, localIgnoreSmallVersion);
            }
        }

        @Override
        public String toString() {
            return "fromVersion: " + fromVersion  +
                    "; zipDiffUrl: " + zipDiffUrl +
                    "; zipDiffSignkey: " + zipDiffSignkey +
                    "; sevenzDiffUrl: " + sevenzDiffUrl +
                    "; sevenzDiffSignKey: " + sevenzDiffSignKey +
                    "; brotliDiffUrl: " + brotliDiffUrl +
                    "; brotliDiffSignKey: " + brotliDiffSignKey;

        }
    }
}
