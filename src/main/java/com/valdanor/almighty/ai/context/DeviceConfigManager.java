/*
 * Reads the host's "device_config" JSON string and fills a static map of GPU entries, one for each
 * object child under "gpu", each holding its "exp" string and an optional set of "soc" names. The
 * SoC name from DeviceUtils is stored before the config is read, so it is updated even when the
 * config is missing or cannot be parsed. A parse error is logged and leaves in the map whatever
 * entries were already put there.
 */
package com.valdanor.almighty.ai.context;

import android.text.TextUtils;

import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.util.DeviceUtils;
import com.valdanor.almighty.util.JsonUtils;
import com.valdanor.logger.Logger2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfigManager {
    /**
     * Keyed by the child names under "gpu". A later load overwrites entries with the same name,
     * and nothing here ever removes an entry.
     */
    private static final Map<String, GpuConfigEntry> gpuConfigs = new HashMap<>();
    private static String socName = "";

    public static void loadDeviceConfig(AlmightyHost host) {
        socName = DeviceUtils.getSocName();
        String deviceConfig = host.getConfigSystem().getString("device_config", null);
        // A null or empty config ends the load with only socName updated.
        if (TextUtils.isEmpty(deviceConfig)) {
            Logger2.warn("Almighty.AlmightyAiDeviceManager", "can't get device config");
            return;
        }
        try {
            JSONObject configJson = new JSONObject(deviceConfig);
            //解析gpu配置
            JSONObject gpu = configJson.optJSONObject("gpu");
            if (gpu != null) {
                Iterator<String> keys = gpu.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject config = gpu.optJSONObject(key);
                    // Children of "gpu" that are not JSON objects, such as a bare string or
                    // number, are skipped instead of failing the whole load.
                    if (config == null) {
                        continue;
                    }
                    GpuConfigEntry entry = new GpuConfigEntry();
                    // optString gives an empty string when "exp" is absent, so a parsed entry's
                    // expression is never null. socs stays null when "soc" is missing or is not an
                    // array.
                    entry.expression = config.optString("exp");
                    JSONArray soc = config.optJSONArray("soc");
                    if (soc != null) {
                        entry.socs = JsonUtils.toStringSet(soc);
                    }
                    gpuConfigs.put(key, entry);

                }
            }
            Logger2.info("Almighty.AlmightyAiDeviceManager", "device config, gpu:%s", gpuConfigs);
        } catch (JSONException e) {
            Logger2.info("Almighty.AlmightyAiDeviceManager", "parse device config error", e);
        }

    }

    private static class GpuConfigEntry {
        String expression;
        Set<String> socs;

        @Override
        public String toString() {
            return "{exp='" + expression + '\'' +
                    ", socs=" + socs +
                    '}';
        }
    }
}
