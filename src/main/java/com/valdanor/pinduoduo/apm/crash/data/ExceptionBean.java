/*
 * Holds the fields of one crash report as a Serializable bean, which
 * CrashProcessor.buildJavaExceptionBean builds and callers read. Most members are plain getters
 * and setters over private fields. The two thread lists are kept as JSON text and parsed back into
 * a JSONArray on every read. toString prints only part of the fields and is what
 * WrongCrashProcessor writes to its log.
 */
package com.valdanor.pinduoduo.apm.crash.data;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.PapmLogger;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ExceptionBean implements Serializable {
    private String id; // 上报id
    private int crashType; // 异常类型
    private String exceptionName; // 异常名称
    private String exceptionInfo; // 异常信息
    private String crashStacks; // 异常堆栈
    private String crashProcessName; // 异常发生进程名
    private String crashThreadName; // 异常发生的线程名
    private long crashThreadId; // 发生异常的线程ID
    private long crashTime; // 崩溃时间
    private long liveTime; // 崩溃时，进程存活时间
    private String appVersion; // app业务版本号
    private String detailVersionCode; // app内版本号
    private String internalNo; // 唯一标识
    private String channel; // 渠道
    private String subType; // 小渠道
    private String userId; // 用户唯一标识
    private boolean isAppStartByUser; // 是否用户主动启动引起的崩溃
    private boolean userActionSign; // 用户启动后页面跳转引起崩溃
    private boolean isAppForeground; // app是否在前台
    /**
     * The four size fields get no conversion here; they hold whatever float values their setters
     * receive.
     */
    private float availMemory; // 可用内存
    private float totalMemory; // 总内存
    private float availableInternalStorageSize; // 可用储存
    private float fsdCardFreeSize; // 可用SD卡空间
    private String logcat; // logcat日志
    private String pageLog; // 页面跳转堆栈
    private String processMemoryInfo; // 内存详情
    /**
     * Kept as a String produced by the JSONArray setter, so the bean stores text rather than a
     * live JSONArray; threadBases follows the same rule.
     */
    private String allThreadNameAndPriority; // 所有线程名和优先级
    private String threadBases; // 线程基本信息和状态
    /**
     * setExtraInfo stores the map it is given, not a copy, so later changes by the caller show
     * through getExtraInfo.
     */
    private Map<String, String> extraInfo; // 自定义数据

    public String getExceptionName() {
        return exceptionName;
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public String getExceptionInfo() {
        return exceptionInfo;
    }

    public void setExceptionInfo(String exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
    }

    public String getCrashStacks() {
        return crashStacks;
    }

    public void setCrashStacks(String crashStacks) {
        this.crashStacks = crashStacks;
    }

    public String getCrashThreadName() {
        return crashThreadName;
    }

    public void setCrashThreadName(String crashThreadName) {
        this.crashThreadName = crashThreadName;
    }

    public String getCrashProcessName() {
        return crashProcessName;
    }

    public void setCrashProcessName(String crashProcessName) {
        this.crashProcessName = crashProcessName;
    }

    public long getCrashThreadId() {
        return crashThreadId;
    }

    public void setCrashThreadId(long crashThreadId) {
        this.crashThreadId = crashThreadId;
    }

    public int getCrashType() {
        return crashType;
    }

    public void setCrashType(int crashType) {
        this.crashType = crashType;
    }

    public void setExtraInfo(Map<String, String> extraInfo) {
        this.extraInfo = extraInfo;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    public long getLiveTime() {
        return liveTime;
    }

    public void setLiveTime(long liveTime) {
        this.liveTime = liveTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCrashTime() {
        return crashTime;
    }

    public void setCrashTime(long crashTime) {
        this.crashTime = crashTime;
    }

    public boolean isAppStartByUser() {
        return isAppStartByUser;
    }

    public void setAppStartByUser(boolean appStartByUser) {
        isAppStartByUser = appStartByUser;
    }

    public void setUserActionSign(boolean isHasUserAction) {
        userActionSign = isHasUserAction;
    }

    public boolean getUserActionSign() {
        return userActionSign;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setDetailVersionCode(String detailVersionCode) {
        this.detailVersionCode = detailVersionCode;
    }

    public String getDetailVersionCode() {
        return detailVersionCode;
    }

    public void setInternalNo(String internalNo) {
        this.internalNo = internalNo;
    }

    public String getInternalNo() {
        return internalNo;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAvailMemory(float availMemory) {
        this.availMemory = availMemory;
    }

    public float getAvailMemory() {
        return availMemory;
    }

    public void setTotalMemory(float totalMemory) {
        this.totalMemory = totalMemory;
    }

    public float getTotalMemory() {
        return totalMemory;
    }

    public void setAvailableInternalStorageSize(float availableInternalStorageSize) {
        this.availableInternalStorageSize = availableInternalStorageSize;
    }

    public float getAvailableInternalStorageSize() {
        return availableInternalStorageSize;
    }

    public void setAppForeground(boolean isAppForeground) {
        this.isAppForeground = isAppForeground;
    }

    public boolean isAppForeground() {
        return isAppForeground;
    }

    public void setLogcat(String logcat) {
        this.logcat = logcat;
    }

    public String getLogcat() {
        return logcat;
    }

    /**
     * Setter and getter use the sdCardFreeSize name, but both work on the fsdCardFreeSize field.
     */
    public void setSdCardFreeSize(float sdCardFreeSize) {
        this.fsdCardFreeSize = sdCardFreeSize;
    }

    public float getSdCardFreeSize() {
        return fsdCardFreeSize;
    }

    public void setProcessMemoryInfo(String processMemoryInfo) {
        this.processMemoryInfo = processMemoryInfo;
    }

    public String getProcessMemoryInfo() {
        return processMemoryInfo;
    }

    public void setPageLog(String pageLog) {
        this.pageLog = pageLog;
    }

    public String getPageLog() {
        return pageLog;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getSubType() {
        return subType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * A null array is stored as an empty string, which the getter turns into a new empty
     * JSONArray, so null and an empty array read back the same.
     */
    public void setAllThreadNameAndPriority(JSONArray allThread) {
        allThreadNameAndPriority = null == allThread ? "" : allThread.toString();
    }

    /**
     * Parses the stored text on each call, so edits to the returned array do not change the bean.
     * For text that fails to parse, it logs and returns null rather than an empty array.
     */
    public JSONArray getAllThreadNameAndPriority() {
        if (TextUtils.isEmpty(allThreadNameAndPriority)) {
            return new JSONArray();
        }

        JSONArray jArray = null;
        try {
            jArray = new JSONArray(allThreadNameAndPriority);
        } catch (JSONException e) {
            PapmLogger.logInfoWithThrowable("Papm.ExceptionBean", "getAllThreadNameAndPriority format error.", e);
        }
        return jArray;
    }

    /**
     * Same storage rule as setAllThreadNameAndPriority: null becomes an empty string.
     */
    public void setThreadBases(JSONArray threadInfo) {
        threadBases = null == threadInfo ? "" : threadInfo.toString();
    }

    /**
     * Like getAllThreadNameAndPriority, empty text gives a new empty array and unparseable text
     * gives null after logging.
     */
    public JSONArray getThreadBases() {
        if (TextUtils.isEmpty(threadBases)) {
            return new JSONArray();
        }

        JSONArray jArray = null;
        try {
            jArray = new JSONArray(threadBases);
        } catch (JSONException e) {
            PapmLogger.logInfoWithThrowable("Papm.ExceptionBean", "getThreadBases format fail.", e);
        }
        return jArray;
    }

    /**
     * Includes crashStacks and exceptionInfo, so a logged bean carries the full stack text. It
     * leaves out channel, subType, userId, the memory and storage sizes, logcat, pageLog,
     * processMemoryInfo, both thread lists and extraInfo.
     */
    @Override
    public String toString() {
        return "ExceptionBean{" +
            "id='" + id + '\'' +
            ", crashType=" + crashType +
            ", exceptionName='" + exceptionName + '\'' +
            ", exceptionInfo='" + exceptionInfo + '\'' +
            ", crashStacks='" + crashStacks + '\'' +
            ", crashProcessName='" + crashProcessName + '\'' +
            ", crashThreadName='" + crashThreadName + '\'' +
            ", crashThreadId=" + crashThreadId +
            ", crashTime=" + crashTime +
            ", liveTime=" + liveTime +
            ", appVersion='" + appVersion + '\'' +
            ", detailVersionCode='" + detailVersionCode + '\'' +
            ", internalNo='" + internalNo + '\'' +
            ", isAppStartByUser=" + isAppStartByUser +
            ", userActionSign=" + userActionSign +
            ", isAppForeground=" + isAppForeground +
            '}';
    }
}
