/*
 * Lazily created process-wide holder for device identifiers and the root and debug flags. init
 * fills them from the platform and utility checks. Each getter falls back to a fresh lookup while
 * its value is still empty or unset, so the getters work before init, just at higher cost.
 */
package com.valdanor.pinduoduo.apm.common.protocol;

import android.app.Application;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.base.PlatformInfo;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @desc: 设备信息
 */
public class DeviceInfo {

    private String androidId;
    private String internalNo;
    private String deviceId;
    /**
     * -1 means init has not run. After init the value is 1 (true) or 0 (false).
     */
    private int rootState = -1;
    private int debugState = -1;

    private static volatile DeviceInfo instance;

    private Map<String, String> mCache;

    private DeviceInfo() {
        mCache = new ConcurrentHashMap<>();
    }

    /**
     * Double-checked locking. The volatile field makes a fully built instance visible to threads
     * that skip the lock.
     */
    public static DeviceInfo getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (DeviceInfo.class) {
            if (instance != null) {
                return instance;
            }

            instance = new DeviceInfo();
        }

        return instance;
    }

    /**
     * Caches the debuggable flag, root state, device id (from the platform's getPlatformId) and
     * internalNo (from its getDeviceId).
     */
    public void init() {
        Application context = PapmCore.getInstance().getApplication();
        PlatformInfo logger = PapmCore.getInstance().getLogger();

        debugState = AppUtils.isDebuggable(context) ? 1 : 0;
        deviceId = logger.getPlatformId();
        internalNo = logger.getDeviceId();
        rootState = MemoryUtils.isDeviceRooted() ? 1 : 0;
    }

    /**
     * Filled from the platform's getProcessName for the application, and re-queried on every call
     * while the result is empty.
     */
    public String getAndroidId() {
        if (TextUtils.isEmpty(androidId)) {
            androidId = PapmCore.getInstance().getLogger().getProcessName(PapmCore.getInstance().getApplication());
        }

        return androidId;
    }

    /**
     * Unlike the other getters, this one tolerates a missing platform logger by falling back to a
     * fixed value.
     */
    public String getInternalNo() {
        if (TextUtils.isEmpty(internalNo)) {
            PlatformInfo logger = PapmCore.getInstance().getLogger();

            if (logger != null) {
                internalNo = logger.getDeviceId();

            } else {
                internalNo = "1000000000004";
            }
        }
        return internalNo;
    }

    /**
     * A stored value of "unknown" (in any case) is treated like an empty one and is re-queried on
     * each call.
     */
    public String getDeviceId() {

        if (TextUtils.isEmpty(deviceId) || "unknown".equalsIgnoreCase(deviceId)) {
            deviceId = PapmCore.getInstance().getLogger().getPlatformId();
        }

        return deviceId;
    }

    /**
     * Before init, this uses the su-binary and test-keys checks on every call without caching
     * them. After init it reports the result of isDeviceRooted.
     */
    public boolean isRooted() {
        if (rootState == -1) {
            return MemoryUtils.hasSuBinary() || MemoryUtils.hasTestKeys();
        }

        return rootState == 1;
    }

    /**
     * Before init, this recomputes the debuggable flag on every call. After init it returns the
     * cached result.
     */
    public boolean isDebug() {
        if (debugState == -1) {
            return AppUtils.isDebuggable(PapmCore.getInstance().getApplication());
        }

        return debugState == 1;
    }
}
