package com.valdanor.almighty.util;

import com.valdanor.almighty.bean.ComponentInfo;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.logger.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the "component_update" config, a JSON array of {"name", "version", "delay"} objects, into
 * the components to fetch. Empty or invalid JSON gives an empty list.
 */
public class ComponentUpdater {
    private final AlmightyConfigSystem configSystem;

    private ComponentUpdater(AlmightyConfigSystem configSystem) {
        this.configSystem = configSystem;
    }

    public static ComponentUpdater from(AlmightyConfigSystem configSystem) {
        return new ComponentUpdater(configSystem);
    }

    public List<ComponentInfo> parse(String json) {
        List<ComponentInfo> list = new ArrayList<>();
        if (FileCheckUtils.isEmpty(json)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(new ComponentInfo(item.optString("name"), item.optString("version"), item.optLong("delay")));
                }
            }
        } catch (JSONException e) {
            Logger2.info("Almighty.ComponentUpdater", "parse component_update failed", e);
        }
        return list;
    }
}
