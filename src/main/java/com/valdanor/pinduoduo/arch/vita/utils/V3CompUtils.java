/*
 * Decides which components count as V3, using a config entry that lists fixed V3 components and
 * components gated by an experiment. The list is built lazily on the first call after config has
 * been updated in this process. It is rebuilt whenever that config key changes. Callers get a
 * copy, and isCompHitV3 treats an unavailable list as no hit.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * V3 组件工具类.
 */
public class V3CompUtils {
    private static final String V3_COMP_LIST_CONFIG = "component.comp_v3_migrate_key_map";

    private static boolean hasInit = false;
    private static List<String> v3CompList = new ArrayList<>();

    public static List<String> provideV3CompList() {
        // Before config has been updated in this process the answer is null, meaning unknown,
        // rather than an empty list.
        if (!ConfigUtils.hasConfigUpdatedInProcess()) {
            return null;
        }
        if (!hasInit) {
            initV3CompList();
            VitaContext.getConfigCenter().registerConfigListener(V3_COMP_LIST_CONFIG, false, (key, value) -> {
                initV3CompList();
            });
            hasInit = true;
        }
        return new ArrayList<>(v3CompList);
    }

    private static void initV3CompList() {
        V3CompGrayModel model = JsonFormatUtils.fromJson(VitaContext.getConfigCenter().getConfiguration(V3_COMP_LIST_CONFIG, ""), V3CompGrayModel.class);
        if (model == null) {
            v3CompList = new ArrayList<>();
        } else {
            // Builds into a local list and swaps the field at the end, so a reader never sees a
            // half-filled list. Example: v3_components [a] and v3_gray_components {b: exp_b}, with
            // exp_b returning "true", gives [a, b].
            List<String> tmpV3CompList = new ArrayList<>(model.getV3Comps());
            Map<String, String> tmpGrayCompMap = model.getGrayComps();
            for (String compName : tmpGrayCompMap.keySet()) {
                if (Boolean.parseBoolean(VitaContext.getConfigCenter().getExpValue(tmpGrayCompMap.get(compName), "false"))) {
                    tmpV3CompList.add(compName);
                }
            }
            v3CompList = tmpV3CompList;
        }
    }

    public static boolean isCompHitV3(String compName) {
        List<String> list = provideV3CompList();
        if (list == null) {
            return false;
        }
        return list.contains(compName);
    }

    public static class V3CompGrayModel {
        @SerializedName("v3_gray_components")
        private Map<String, String> grayComps = new HashMap<>();
        @SerializedName("v3_components")
        private List<String> v3Comps = new ArrayList<>();

        public Map<String, String> getGrayComps() {
            return grayComps;
        }

        public List<String> getV3Comps() {
            return v3Comps;
        }
    }

}
