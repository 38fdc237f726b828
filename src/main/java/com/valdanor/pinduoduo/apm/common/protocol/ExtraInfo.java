/*
 * Gson-mapped snapshot of app, user, device and process state for a report. The private
 * constructor gathers every value at creation time from the platform logger, Build, the DeviceInfo
 * singleton, and the memory, network and app utilities. eventTime, reportTime, liveTime,
 * eventType, category and type are not set there and keep their defaults.
 */
package com.valdanor.pinduoduo.apm.common.protocol;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.base.PlatformInfo;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;
import com.valdanor.pinduoduo.apm.common.utils.NetUtils;

import java.util.UUID;

/**
 * @desc: 额外字段
 */
public class ExtraInfo {

    @SerializedName("id")
    private String id;

    @SerializedName("eventTime")
    private long eventTime;

    @SerializedName("reportTime")
    private long reportTime;

    @SerializedName("liveTime")
    private long liveTime;

    @SerializedName("eventType")
    private String eventType;

    @SerializedName("category")
    private int category;

    @SerializedName("type")
    private String type;

    @SerializedName("subType")
    private String subType;

    @SerializedName("bundleId")
    private String bundleId;

    @SerializedName("channel")
    private String channel;

    @SerializedName("uid")
    private String uid;

    @SerializedName("appVersion")
    private String appVersion;

    @SerializedName("buildNo")
    private String buildNo;

    @SerializedName("appId")
    private String appId;


    @SerializedName("internalNo")
    private String internalNo;

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("osVer")
    private String osVer;

    @SerializedName("rom")
    private String rom;

    @SerializedName("platform")
    private String platform;

    @SerializedName("brand")
    private String brand;

    @SerializedName("manufacture")
    private String manufacture;

    @SerializedName("model")
    private String model;

    @SerializedName("freeMemory")
    private float freeMemory;

    @SerializedName("memorySize")
    private long memorySize;

    @SerializedName("freeStorageSize")
    private float freeStorageSize;

    @SerializedName("androidId")
    private String androidId;

    @SerializedName("cpuArch")
    private String cpuArch;

    @SerializedName("rootFlag")
    private boolean rootFlag;

    @SerializedName("ip")
    private String ip;

    @SerializedName("ua")
    private String ua;

    @SerializedName("processName")
    private String processName;

    @SerializedName("isForeground")
    private boolean isForeground;

    @SerializedName("debug")
    private boolean debug;

    /**
     * Requires PapmCore to already hold an application and a platform logger, because both are
     * dereferenced directly.
     */
    private ExtraInfo() {
        PlatformInfo logger = PapmCore.getInstance().getLogger();
        Context context = PapmCore.getInstance().getApplication();
        String appVersion = logger.getAppVersion();
        // A random UUID with its hyphens removed, giving 32 hex characters per instance.
        id = UUID.randomUUID().toString().replace("-", "");
        bundleId = context.getPackageName();
        channel = logger.getChannelName();
        uid = logger.getUid();
        this.appVersion = appVersion;

        // "buildNo" is taken from getCompactAppId, not from a build number.
        buildNo = PapmCore.getInstance().getLogger().getCompactAppId();
        appId = logger.getAppId();
        subType = logger.getSessionId();
        // The DeviceInfo getters fill themselves when DeviceInfo.init has not run, so these values
        // are available before that call.
        internalNo = DeviceInfo.getInstance().getInternalNo();

        deviceId = DeviceInfo.getInstance().getDeviceId();
        osVer = Build.VERSION.RELEASE;
        rom = Build.DISPLAY;
        platform = "ANDROID";
        brand = AppUtils.getBrand();
        manufacture = Build.MANUFACTURER;
        model = logger.getDeviceModel();
        freeMemory = MemoryUtils.getFreeMemory(context);
        memorySize = MemoryUtils.getMemorySize(context);
        freeStorageSize = MemoryUtils.getFreeStorageSize();
        androidId = DeviceInfo.getInstance().getAndroidId();
        cpuArch = Build.CPU_ABI;
        rootFlag = DeviceInfo.getInstance().isRooted();
        // Passes false to getLocalIpAddress.
        ip = NetUtils.getLocalIpAddress(false);
        ua = logger.getUserAgent();
        processName = AppUtils.getProcessName(context);
        isForeground = AppUtils.isForeground(context);
        debug = DeviceInfo.getInstance().isDebug();
    }

}
