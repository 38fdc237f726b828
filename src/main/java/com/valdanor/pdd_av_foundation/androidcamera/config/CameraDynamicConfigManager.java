/*
 * Loads three JSON configurations from ConfigManager when the singleton is first built: per-device
 * camera settings, experiment rules and optimization nodes. Each parsed result is kept in a static
 * field and read through the getters. The camera settings fall back to a bundled asset when the
 * remote value is empty, and to a default CameraInnerConfig when nothing parses. The experiment
 * and optimization configs are left null in that case. Change listeners replace a field only when
 * the new value parses, so a malformed push keeps the previous value.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处理动态配置相关逻辑
 */
public class CameraDynamicConfigManager {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile CameraDynamicConfigManager instance;
    /**
     * Written once by the constructor and later by the change listener. Readers get whatever the
     * latest successful parse produced, and it is never null because loadCameraInnerConfig
     * substitutes a default object.
     */
    private static CameraInnerConfig cameraInnerConfig;
    /**
     * Null when the remote value is empty or unparsable at startup; it stays null until a listener
     * receives a value that parses.
     */
    private static ExpConfigTable expConfig;
    /**
     * Same null rules as expConfig: it is null until some value parses, and later failures keep
     * the last good store.
     */
    private static OptConfigStore optConfig;

    /**
     * The first call runs the constructor, which reads all three configurations, may open an asset
     * file and registers listeners, so that first call does blocking work.
     */
    public static CameraDynamicConfigManager getInstance() {
        if (instance == null) {
            synchronized (CameraDynamicConfigManager.class) {
                // The second check inside the lock stops two threads that both saw null from
                // building two instances and registering every listener twice.
                if (instance == null) {
                    instance = new CameraDynamicConfigManager();
                }
            }
        }

        return instance;
    }

    /**
     * All three fields are loaded before any listener is registered, so a later change overwrites
     * an initial value and is never overwritten by it.
     */
    private CameraDynamicConfigManager() {
        cameraInnerConfig = loadCameraInnerConfig();
        expConfig = loadExpConfig();
        optConfig = loadOptConfig();

        registerConfigListeners();
    }

    private CameraInnerConfig loadCameraInnerConfig() {
        // The empty default makes a missing key look the same as an empty value, which triggers
        // the asset fallback.
        String cameraConfigString = ConfigManager.getInstance().getConfiguration(CAMERA_MODEL_CONFIGS, "");
        if (TextUtils.isEmpty(cameraConfigString)) {
            Context appContext = AVCommonShell.getInstance().getContext();
            // readAssetFile returns null when the context is null. parseCameraInnerConfig treats
            // null or empty text as a null result, and the default object is then used below.
            cameraConfigString = readAssetFile(appContext, "raw/camera_model_configs.json");
        }

        Logger2.info(TAG, "camera config string is " + cameraConfigString);
        CameraInnerConfig resultCameraConfig = parseCameraInnerConfig(cameraConfigString);
        // Guarantees a non-null config, so field initializers in CameraInnerConfig act as the
        // final fallback.
        return resultCameraConfig == null ? new CameraInnerConfig() : resultCameraConfig;
    }

    /**
     * Each listener parses only newValue and swaps its field on a non-null result. A failed
     * registration is only logged, and that config then stays at its startup value for the life of
     * the process.
     */
    private void registerConfigListeners() {
        ConfigChangeListener cameraListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String previousValue, String newValue) {
                Logger2.info(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                // An empty or malformed update returns null here and leaves the current config in
                // place.
                CameraInnerConfig config = parseCameraInnerConfig(newValue);
                if (config != null) {
                    cameraInnerConfig = config;
                }
            }
        };

        ConfigChangeListener expListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String previousValue, String newValue) {
                Logger2.info(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                ExpConfigTable table = parseExpConfig(newValue);
                if (table != null) {
                    expConfig = table;
                }
            }
        };


        ConfigChangeListener optListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String previousValue, String newValue) {
                Logger2.info(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                OptConfigStore store = parseOptConfig(newValue);
                if (store != null) {
                    optConfig = store;
                }
            }
        };

        if (ConfigManager.getInstance().registerListener(CAMERA_MODEL_CONFIGS, cameraListener)) {
            Logger2.info(TAG, "[registerConfigListener]key: " + CAMERA_MODEL_CONFIGS + "success");
        } else {
            Logger2.info(TAG,"[registerConfigListener]key: " + CAMERA_MODEL_CONFIGS + "fail");
        }

        if (ConfigManager.getInstance().registerListener(CAMERA_EXP_CONFIGS, expListener)) {
            Logger2.info(TAG, "[registerConfigListener]key: " + CAMERA_EXP_CONFIGS + "success");
        } else {
            Logger2.info(TAG,"[registerConfigListener]key: " + CAMERA_EXP_CONFIGS + "fail");
        }

        if (ConfigManager.getInstance().registerListener(OPTIMIZATION_CONFIGS, optListener)) {
            Logger2.info(TAG, "[registerConfigListener]key: " + OPTIMIZATION_CONFIGS + "success");
        } else {
            Logger2.info(TAG,"[registerConfigListener]key: " + OPTIMIZATION_CONFIGS + "fail");
        }
    }

    /**
     * Merges three layers: the DEFAULT entry, then the device brand entry, then the device model
     * entry. Example: DEFAULT {"is_support_zoom":true,"time_after_tap_focus":3000}, brand
     * {"is_support_zoom":false} and model {"time_after_tap_focus":1000,"x":1} give
     * {"is_support_zoom":false,"time_after_tap_focus":1000}. The key x is dropped. Without DEFAULT
     * the result is null, even if brand or model entries exist.
     */
    private CameraInnerConfig parseCameraInnerConfig(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }

        CameraInnerConfig newCameraConfig = null;
        try {
            JSONObject originJson = new JSONObject(jsonString);
            JSONObject moduleJson = null;
            JSONObject brandObj = null;
            JSONObject modelObj = null;
            String moduleCfg;
            if (originJson.has("DEFAULT")) {
                // The entry is read as text and parsed again, so it must hold a JSON object.
                // Anything else throws, and the whole parse returns null.
                moduleCfg = originJson.getString("DEFAULT");
                moduleJson = new JSONObject(moduleCfg);
                Logger2.info(TAG, "default key json : " + moduleCfg);
            }
            // Looks up the brand as-is, then lowercase, then uppercase, and the first match wins.
            // A key in any other mixed case is not found.
            if (originJson.has(Build.BRAND) || originJson.has(Build.BRAND.toLowerCase()) || originJson.has(Build.BRAND.toUpperCase())) {
                String brandCfg = null;
                if (originJson.has(Build.BRAND)) {
                    brandCfg = originJson.getString(Build.BRAND);
                } else if (originJson.has(Build.BRAND.toLowerCase())) {
                    brandCfg = originJson.getString(Build.BRAND.toLowerCase());
                } else if (originJson.has(Build.BRAND.toUpperCase())) {
                    brandCfg = originJson.getString(Build.BRAND.toUpperCase());
                }

                brandObj = new JSONObject(brandCfg);
                // Logs the lowercase brand whichever key variant actually matched.
                Logger2.info(TAG, "brand:%s ,key json:%s", Build.BRAND.toLowerCase(), brandCfg);
            }
            // The model uses the same three-way case lookup as the brand.
            if (originJson.has(Build.MODEL) || originJson.has(Build.MODEL.toLowerCase()) || originJson.has(Build.MODEL.toUpperCase())) {
                String modelCfg = null;
                if (originJson.has(Build.MODEL)) {
                    modelCfg = originJson.getString(Build.MODEL);
                } else if (originJson.has(Build.MODEL.toLowerCase())) {
                    modelCfg = originJson.getString(Build.MODEL.toLowerCase());
                } else if (originJson.has(Build.MODEL.toUpperCase())) {
                    modelCfg = originJson.getString(Build.MODEL.toUpperCase());
                }

                modelObj = new JSONObject(modelCfg);
                Logger2.info(TAG, "model:%s ,key json:%s", Build.MODEL, modelCfg);
            }
            // Brand and model entries are applied only on top of DEFAULT. On their own they
            // produce no config.
            if (moduleJson != null) {
                if (brandObj != null) {
                    Iterator<String> brandKeys = brandObj.keys();
                    while (brandKeys.hasNext()) {
                        String brandKey = brandKeys.next();
                        // Only keys already present in DEFAULT are overridden, so a brand cannot
                        // add a setting that DEFAULT lacks. Empty key names are skipped.
                        if (!TextUtils.isEmpty(brandKey) && moduleJson.has(brandKey)) {
                            moduleJson.put(brandKey, brandObj.get(brandKey));
                            Logger2.info(TAG, "brand change key:" + brandKey + " to value:" + brandObj.get(brandKey));
                        }
                    }
                }
                // The model is applied after the brand, so the model value wins for any key both
                // of them set.
                if (modelObj != null) {
                    Iterator<String> modelkeys = modelObj.keys();
                    while (modelkeys.hasNext()) {
                        String modelkey = modelkeys.next();
                        if (!TextUtils.isEmpty(modelkey) && moduleJson.has(modelkey)) {
                            moduleJson.put(modelkey, modelObj.get(modelkey));
                            Logger2.info(TAG, "model change key:" + modelkey + " to value:" + modelObj.get(modelkey));
                        }
                    }
                }
                Logger2.info(TAG, "final cameraInnerConfig:" + moduleJson.toString());
                Gson gson = new Gson();
                // Gson maps keys through the SerializedName annotations. Settings absent from the
                // merged JSON keep CameraInnerConfig's field initializers because Gson uses its
                // no-arg constructor.
                newCameraConfig = gson.fromJson(moduleJson.toString(), CameraInnerConfig.class);
            }
        } catch (Exception e) {
            Logger2.warn(TAG, "parse config error");
            e.printStackTrace();
        }

        return newCameraConfig;
    }

    //从asset文件夹下读取文件，返回内容
    private String readAssetFile(Context context, String file) {
        // Returns null for a missing context or file name. On a read error it returns whatever was
        // read before the failure, possibly an empty string.
        if (context == null || TextUtils.isEmpty(file)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        InputStream in = null;
        try {
            in = context.getAssets().open(file);
            BufferedReader bf = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = bf.readLine()) != null) {
                // Lines are joined without separators; JSON tolerates the lost newlines between
                // tokens.
                sb.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the underlying stream is enough here because the readers wrapping it hold no
            // other resource.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    private ExpConfigTable loadExpConfig() {
        // Unlike the camera config there is no asset fallback, so an empty value makes
        // getExpConfig return null.
        String string = ConfigManager.getInstance().getConfiguration(CAMERA_EXP_CONFIGS, "");
        return parseExpConfig(string);
    }


    /**
     * Expects {"exp_table":[{"exp_name":..., "business_id_list":[...], "camera_type_list":[...],
     * "brand_list":[...], "model_list":[...]}]}. Example:
     * [{"exp_name":"a","camera_type_list":[1,2]}] yields rule "a" with types [1,2] and the other
     * lists left at ExpRule's defaults. A missing exp_table gives an empty table, not null.
     */
    private ExpConfigTable parseExpConfig(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                ExpConfigTable expConfig = new ExpConfigTable();
                JSONObject json = new JSONObject(jsonString);
                if (json.has("exp_table")) {
                    // A non-array exp_table throws ClassCastException, which the catch below turns
                    // into a null result.
                    JSONArray array = (JSONArray) json.get("exp_table");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // Entries without exp_name are skipped silently rather than failing the
                        // table.
                        if (object != null && object.has("exp_name")) {
                            String expId = object.getString("exp_name");
                            if (expId != null) {
                                ExpConfigTable.ExpRule rule = new ExpConfigTable.ExpRule();
                                if (object.has("business_id_list")) {
                                    List<String> businessIdList = new ArrayList<>();
                                    JSONArray keyArray = object.getJSONArray("business_id_list");
                                    for (int j = 0; j < keyArray.length(); j++) {
                                        String element = keyArray.getString(j);
                                        if (element != null) {
                                            businessIdList.add(element);
                                        }
                                    }
                                    rule.keys = businessIdList;
                                }
                                if (object.has("camera_type_list")) {
                                    List<Integer> typeList = new ArrayList<>();
                                    JSONArray typeArray = object.getJSONArray("camera_type_list");
                                    for (int j = 0; j < typeArray.length(); j++) {
                                        // getInt throws on a non-numeric element, which discards
                                        // the whole table instead of just that rule.
                                        typeList.add(typeArray.getInt(j));
                                    }
                                    rule.types = typeList;
                                }
                                if (object.has("brand_list")) {
                                    List<String> brandList = new ArrayList<>();
                                    JSONArray brandArray = object.getJSONArray("brand_list");
                                    for (int j = 0; j < brandArray.length(); j++) {
                                        String element = brandArray.getString(j);
                                        if (element != null) {
                                            brandList.add(element);
                                        }
                                    }
                                    // Brand and model strings keep their original case here,
                                    // unlike parseOptConfig, which lowercases them.
                                    rule.brands = brandList;
                                }
                                if (object.has("model_list")) {
                                    List<String> modelList = new ArrayList<>();
                                    JSONArray modelArray = object.getJSONArray("model_list");
                                    for (int j = 0; j < modelArray.length(); j++) {
                                        String element = modelArray.getString(j);
                                        if (element != null) {
                                            modelList.add(element);
                                        }
                                    }
                                    rule.models = modelList;
                                }
                                expConfig.addRule(expId, rule);
                            }
                        }
                    }
                }

                return expConfig;
            } catch (Exception e) {
                Logger2.warn(TAG, "parse ExpConfig error");
                e.printStackTrace();
                return null;
            }
        } else {
            Logger2.info(TAG, "parse ExpConfig null");
            return null;
        }
    }

    private OptConfigStore loadOptConfig() {
        String string = ConfigManager.getInstance().getConfiguration(OPTIMIZATION_CONFIGS, "");
        return parseOptConfig(string);
    }

    /**
     * Each top-level key is a condition name mapped to an array of objects. Each object that has
     * opt_map becomes one node carrying that name. Example:
     * {"c":[{"opt_map":{"n":5,"s":"on"},"brand_list":["AB"]}]} gives a node with condition "c",
     * intOpts {n:5}, stringOpts {s:"on"} and brands ["ab"]. Only invalid top-level JSON returns
     * null.
     */
    private OptConfigStore parseOptConfig(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                OptConfigStore optConfig = new OptConfigStore();
                JSONObject allJson = new JSONObject(jsonString);
                Iterator<String> allKeys = allJson.keys();
                while (allKeys.hasNext()) {
                    String nodeName = allKeys.next();
                    String logTag = "[" + nodeName + "]";
                    // The per-key try means a malformed condition is logged and skipped while the
                    // other conditions still load. Nodes already added for that key before the
                    // error remain in the store.
                    try {
                        JSONArray array = allJson.getJSONArray(nodeName);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            if (object != null && object.has("opt_map")) {
                                JSONObject optMap = object.getJSONObject("opt_map");
                                if (optMap != null) {
                                    OptConfigStore.OptConfigNode node = new OptConfigStore.OptConfigNode();
                                    node.condition = nodeName;
                                    Iterator<String> allOptStrings = optMap.keys();
                                    while (allOptStrings.hasNext()) {
                                        String optString = allOptStrings.next();
                                        // Integer.MIN_VALUE marks "not an int". Numbers, including
                                        // numeric strings, are stored as ints, with fractions
                                        // truncated. Booleans and other text go to stringOpts. A
                                        // real value of Integer.MIN_VALUE is therefore stored as
                                        // its string form.
                                        int optIntValue = optMap.optInt(optString, Integer.MIN_VALUE);
                                        if (optIntValue != Integer.MIN_VALUE) {
                                            node.intOpts.put(optString, optIntValue);
                                        } else {
                                            String optStringValue = optMap.optString(optString);
                                            // Values that read as empty strings are dropped
                                            // entirely.
                                            if (!TextUtils.isEmpty(optStringValue)) {
                                                node.stringOpts.put(optString, optStringValue);
                                            }
                                        }
                                    }
                                    if (object.has("brand_list")) {
                                        node.brands = new ArrayList<>();
                                        JSONArray brandArray = object.getJSONArray("brand_list");
                                        for (int j = 0; j < brandArray.length(); j++) {
                                            String element = brandArray.getString(j);
                                            if (element != null) {
                                                // Brands are stored lowercased; model_list below is
                                                // handled the same way.
                                                node.brands.add(element.toLowerCase());
                                            }
                                        }
                                    }
                                    if (object.has("model_list")) {
                                        node.models = new ArrayList<>();
                                        JSONArray modelArray = object.getJSONArray("model_list");
                                        for (int j = 0; j < modelArray.length(); j++) {
                                            String element = modelArray.getString(j);
                                            if (element != null) {
                                                node.models.add(element.toLowerCase());
                                            }
                                        }
                                    }
                                    optConfig.addNode(node);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger2.error(TAG, logTag + " wrong json ");
                        e.printStackTrace();
                    }
                }
                return optConfig;
            } catch (Exception e) {
                Logger2.warn(TAG, "parse optConfig error");
                e.printStackTrace();
                return null;
            }
        } else {
            Logger2.info(TAG, "parse OptConfig null");
            return null;
        }
    }

    /**
     * Never null; see loadCameraInnerConfig.
     */
    public CameraInnerConfig getCameraInnerConfig() {
        return cameraInnerConfig;
    }

    /**
     * May return null, as described for expConfig.
     */
    public ExpConfigTable getExpConfig() {
        return expConfig;
    }

    /**
     * May return null, as described for optConfig.
     */
    public OptConfigStore getOptConfig() {
        return optConfig;
    }

    private static final String TAG = "CameraDynamicConfigManager";
    /**
     * ConfigManager key for the brand/model camera settings; the asset file is the fallback for
     * this key only.
     */
    private static final String CAMERA_MODEL_CONFIGS = "camera.model_configs";
    private static final String CAMERA_EXP_CONFIGS = "camera.exp_configs";
    private static final String OPTIMIZATION_CONFIGS = "camera.opt_configs";
}
