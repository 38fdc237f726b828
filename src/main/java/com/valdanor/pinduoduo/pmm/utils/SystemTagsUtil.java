/*
 * Turns the device brand and the Android major version into codes looked up in
 * "pmm.system_tags_config". The configuration is parsed once in the static initializer, with a
 * built-in JSON object passed as the default. No change listener is registered, so later updates
 * to the key are not picked up. getDeviceCode upper-cases Build.BRAND and looks it up in
 * device_config, returning "-1" on any miss. getOsVersionCode takes the part of
 * Build.VERSION.RELEASE before the first dot and looks it up in osV_config, falling back to "47".
 */
package com.valdanor.pinduoduo.pmm.utils;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;

import java.util.Map;

public class SystemTagsUtil {

    /**
     * Final and set only here, so both getters read the same parsed object for the life of the
     * process.
     */
    private static final SystemTagsConfig config;

    static {
        String systemTagsConfigStr = ConfigManager.getInstance().getConfiguration("pmm.system_tags_config", "{\n" +
                "    \"device_config\": {\n" +
                "        \"360\": \"31\",\n" +
                "        \"OPPO\": \"2\",\n" +
                "        \"HUAWEI\": \"3\",\n" +
                "        \"VIVO\": \"1\",\n" +
                "        \"HONOR\": \"35\",\n" +
                "        \"REDMI\": \"36\",\n" +
                "        \"XIAOMI\": \"5\",\n" +
                "        \"SAMSUNG\": \"6\",\n" +
                "        \"REALME\": \"37\",\n" +
                "        \"ONEPLUS\": \"13\",\n" +
                "        \"MEIZU\": \"8\",\n" +
                "        \"LENOVO\": \"14\",\n" +
                "        \"SMARTISAN\": \"12\",\n" +
                "        \"MEITU\": \"34\",\n" +
                "        \"NUBIA\": \"21\",\n" +
                "        \"GIONEE\": \"7\",\n" +
                "        \"HISENSE\": \"28\",\n" +
                "        \"ZTE\": \"18\",\n" +
                "        \"NOKIA\": \"32\",\n" +
                "        \"DOOV\": \"24\"\n" +
                "    },\n" +
                "    \"osV_config\": {\n" +
                "        \"4\": \"1\",\n" +
                "        \"5\": \"4\",\n" +
                "        \"6\": \"2\",\n" +
                "        \"7\": \"6\",\n" +
                "        \"8\": \"5\",\n" +
                "        \"9\": \"54\",\n" +
                "        \"10\": \"57\",\n" +
                "        \"11\": \"58\",\n" +
                "        \"12\": \"59\",\n" +
                "        \"13\": \"66\"\n" +
                "    }\n" +
                "}");
        Logger2.info("PddReport.SystemTagsUtil", "parseSystemTagsConfig, systemTagsConfigStr:" + systemTagsConfigStr);
        config = JsonFormatUtils.fromJson(systemTagsConfigStr, SystemTagsConfig.class);
    }

    public static String getDeviceCode() {
        // Upper-casing lets a brand such as "Xiaomi" match the key "XIAOMI", because map lookup is
        // case-sensitive.
        String brand = Build.BRAND.toUpperCase();
        if (TextUtils.isEmpty(brand)) {
            return "-1";
        }

        SystemTagsConfig config = SystemTagsUtil.config;
        if (null == config) {
            return "-1";
        }
        Map<String, String> deviceConfig = config.deviceConfig;
        // Each missing piece (blank brand, no config, empty map, unknown brand) gives the same
        // "-1", so callers cannot tell the cases apart.
        if (MapUtils.isEmpty(deviceConfig)) {
            return "-1";
        }
        if (deviceConfig.containsKey(brand)) {
            return deviceConfig.get(brand);
        }
        // Only unknown brands are logged; the earlier "-1" returns are silent.
        Logger2.warn("PddReport.SystemTagsUtil", "getDeviceCode but not found, brand:" + brand);
        return "-1";
    }

    public static String getOsVersionCode() {
        // Returned when there is no config, no matching key, or the lookup throws.
        String versionCode = "47";
        try {
            SystemTagsConfig config = SystemTagsUtil.config;
            if (null == config) {
                return versionCode;
            }
            String sysVersionString = Build.VERSION.RELEASE;
            // Only the major part is kept: "8.1.0" becomes "8" and "11" stays "11", matching keys
            // such as "8" and "11".
            sysVersionString = sysVersionString.split("\\.")[0];
            Map<String, String> osVersionConfig = config.osVersionConfig;
            // A missing map or unmatched major version leaves the fallback in place.
            if (null != osVersionConfig && osVersionConfig.containsKey(sysVersionString)) {
                versionCode = osVersionConfig.get(sysVersionString);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return versionCode;
    }


    /**
     * JSON shape: "device_config" maps upper-case brand names to codes, and "osV_config" maps
     * major version strings to codes.
     */
    public static class SystemTagsConfig {
        @SerializedName("device_config")
        Map<String, String> deviceConfig;

        @SerializedName("osV_config")
        Map<String, String> osVersionConfig;

    }
}
