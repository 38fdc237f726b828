/*
 * Builds the "deviceBase" JSON object of identifiers, hardware and OS details, root flag, locale
 * and free SD-card space. A JSONException is logged, and the partial object is returned.
 */
package com.valdanor.pinduoduo.apm.common.protocol;

import com.valdanor.pinduoduo.apm.common.PapmLogger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc: 设备基础信息
 */
public class DeviceBaseInfo implements Serializable {

    /**
     * sdCardFreeSize is boxed: null omits the key, and NaN or infinity makes put throw before the
     * field is stored.
     */
    public static JSONObject buildDeviceBase(String deviceId, String androidId, String brand, String model, String rom, String cpuArch, String osVer, boolean rootFlag, String locale, Float sdCardFreeSize) {
        JSONObject deviceBase = new JSONObject();
        try {
            deviceBase.put("deviceId", deviceId);
            deviceBase.put("androidId", androidId);
            deviceBase.put("brand", brand);
            deviceBase.put("model", model);
            deviceBase.put("rom", rom);
            deviceBase.put("cpuArch", cpuArch);
            deviceBase.put("osVer", osVer);
            deviceBase.put("rootFlag", rootFlag);
            deviceBase.put("locale", locale);
            deviceBase.put("sdCardFreeSize", sdCardFreeSize);
        } catch (JSONException e) {
            PapmLogger.logInfoWithThrowable("Papm", "buildDeviceBase fail.", e);
        }
        return deviceBase;
    }
}
