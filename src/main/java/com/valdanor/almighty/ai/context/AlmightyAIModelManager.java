/*
 * Maps model ids to local model components and opens native AI sessions for them. A JSON model
 * config from the host config system lists, per model id, a component name and an optional
 * experiment key; the parsed entries are cached and, on first lookup, resolved against the AB test
 * value into a real component name (component or component.groupId). createSession resolves a
 * ModelInfo through that cache, then createInner reads the component's config.json, checks its
 * version, picks a JNI class by session type, and builds a BaseAiSession. Before creation, session
 * types and processors are each loaded and registered once per process. checkModelAndGetSoList
 * runs the same checks ahead of time to list the native libraries a model needs. The JNI classes
 * and processors must be registered through the register methods before a session of that type can
 * be checked or created.
 */
package com.valdanor.almighty.ai.context;

import android.content.Context;

import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.ai.AiInitializer;
import com.valdanor.almighty.ai.config.SessionConfig;
import com.valdanor.almighty.ai.model.ModelConfigBean;
import com.valdanor.almighty.ai.model.SessionConfigBean;
import com.valdanor.almighty.ai.session.AlmightyCommonSessionJni;
import com.valdanor.almighty.ai.session.AlmightySingleSessionJni;
import com.valdanor.almighty.ai.session.BaseAiSession;
import com.valdanor.almighty.bean.AiResponse;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.util.FileCheckUtils;
import com.valdanor.almighty.util.FileUtils;
import com.valdanor.almighty.service.ai.AiModel;
import com.valdanor.almighty.service.ai.AiModelProvider;
import com.valdanor.almighty.service.ai.AiReleasable;
import com.valdanor.almighty.service.ai.AlmightyAiJni;
import com.valdanor.almighty.service.ai.config.AiMode;
import com.valdanor.almighty.service.ai.config.AiModelConfig;
import com.valdanor.almighty.service.ai.request.SessionInitParam;
import com.valdanor.logger.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and shared process-wide. The register methods fill the lookup maps.
 * checkModelAndGetSoList and createInner then read those maps, so registration for a type or
 * processor has to come first.
 */
public class AlmightyAIModelManager {
    private static final String TAG = "Almighty.AlmightyAIModelManager";
    private static final String MODEL_CONFIG_KEY = "model_config";
    private static final String MODEL_CONFIG_COMPONENT_KEY = "component";
    private static final String MODEL_CONFIG_EXPERIMENT_KEY = "experimentKey";
    private static final String MODEL_CONFIG_FILE = "config.json";
    private static final String PNN_SUFFIX = ".pnn";

    /**
     * Keyed by model id, which is each top-level key of the model_config JSON. getModelConfig
     * fills it lazily when it is empty. Resolved fields are filled in later by resolveComponent.
     */
    private static final Map<String, CacheEntry> modelConfigCache = new ConcurrentHashMap<>();
    /**
     * Starts true and is cleared once createInner has pushed the model config to native code. The
     * check and the set happen under the class lock.
     */
    private static volatile boolean modelConfigPending = true;
    /**
     * Session type to JNI class. The first registration for a type wins, and later ones are logged
     * and ignored.
     */
    private static final Map<String, Class<? extends AlmightyAiJni>> aiJniClasses = new ConcurrentHashMap<>();
    /**
     * Keyed by AiModel.getModelId(). config.json refers to these entries by name in its
     * preprocessor and postprocessor fields.
     */
    private static final Map<String, AiModel> processors = new ConcurrentHashMap<>();
    /**
     * Holds the session types whose library has loaded and whose provider reported the model.
     * Guarded by synchronizing on this set itself.
     */
    private static final Set<String> registeredSessionTypes = new HashSet<>();
    /**
     * Holds the processor names already loaded and registered. Guarded by synchronizing on this
     * set, in the same way as registeredSessionTypes.
     */
    private static final Set<String> registeredProcessors = new HashSet<>();
    private static final Map<String, Integer> modelVersions = new ConcurrentHashMap<>();

    /**
     * Returns how many classes were actually added. Null values and types already present are
     * skipped. Example: for {a: A, b: null} with a already registered, nothing is added and 0 is
     * returned.
     */
    public static int registerAiJnis(Map<String, Class<? extends AlmightyAiJni>> aiJniClasses) {
        int count = 0;
        for (String type : aiJniClasses.keySet()) {
            Class<? extends AlmightyAiJni> clazz = aiJniClasses.get(type);
            if (clazz == null) {
                continue;
            }
            if (AlmightyAIModelManager.aiJniClasses.get(type) != null) {
                Logger2.warn(TAG, "registerAiJnis, key:%s is exist, %s is not add into PluginAi", type, clazz.getName());
                continue;
            }
            AlmightyAIModelManager.aiJniClasses.put(type, clazz);
            count++;
        }
        return count;
    }

    /**
     * Returns false and keeps the existing class when the type is already taken; otherwise stores
     * the class and returns true.
     */
    public static boolean registerAiJni(String type, Class<? extends AlmightyAiJni> clazz) {
        if (AlmightyAIModelManager.aiJniClasses.get(type) != null) {
            Logger2.warn(TAG, "registerAiJnis, key:%s is exist, %s is not add into PluginAi", type, clazz.getName());
            return false;
        }
        AlmightyAIModelManager.aiJniClasses.put(type, clazz);
        return true;
    }

    /**
     * Keys each processor by its model id. A duplicate id, whether already registered or repeated
     * in the list, is skipped, so the first one wins and is counted once.
     */
    public static int registerProcessors(List<AiModel> processors) {
        int count = 0;
        for (AiModel processor : processors) {
            if (AlmightyAIModelManager.processors.containsKey(processor.getModelId())) {
                continue;
            }
            AlmightyAIModelManager.processors.put(processor.getModelId(), processor);
            count++;
        }
        return count;
    }

    /**
     * Returns the raw JSON string stored under model_config, or the null default when the key is
     * absent.
     */
    public static String readModelConfig(AlmightyHost host) {
        AlmightyConfigSystem config = host.getConfigSystem();
        return config.getString(MODEL_CONFIG_KEY, null);
    }

    /**
     * Expects a JSON object whose keys are model ids and whose values are objects with component
     * and experimentKey fields. It returns the component names in iteration order; an entry
     * without a component adds "". Keys that are empty or whose value is not an object are
     * skipped. A JSON error is logged, and the names collected so far are returned. Example:
     * {"m1":{"component":"c1","experimentKey":"e1"}} returns ["c1"] and caches m1 with component
     * c1 and experiment key e1.
     */
    public static List<String> parseModelConfig(AlmightyHost host, String config) {
        if (FileCheckUtils.isEmpty(config)) {
            return new ArrayList<>(0);
        }
        List<String> components = new ArrayList<>();
        try {
            JSONObject jsonConfig = new JSONObject(config);
            @SuppressWarnings("unchecked") Iterator<String> it = jsonConfig.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (FileCheckUtils.isEmpty(key)) {
                    continue;
                }
                JSONObject jsonObject = jsonConfig.optJSONObject(key);
                if (jsonObject == null) {
                    continue;
                }
                String component = jsonObject.optString(MODEL_CONFIG_COMPONENT_KEY, "");
                String abTestKey = jsonObject.optString(MODEL_CONFIG_EXPERIMENT_KEY);
                components.add(component);
                // An existing entry is reused, and only its three raw fields are overwritten
                // below. Its realComponent, subComponentName and experimentValue from an earlier
                // resolution are kept.
                CacheEntry cacheEntry = modelConfigCache.get(key);
                if (cacheEntry == null) {
                    cacheEntry = new CacheEntry();
                    modelConfigCache.put(key, cacheEntry);
                }
                cacheEntry.modelId = key;
                cacheEntry.componentName = component;
                cacheEntry.experimentKey = abTestKey;
            }
        } catch (JSONException e) {
            Logger2.info(TAG, "modelConfigChangeListener parse json", e);
        }
        return components;
    }

    public static synchronized void init() {
    }

    /**
     * Emptying the cache makes the next getModelConfig re-read and re-parse model_config. Entries
     * are then recreated unresolved, so the AB value is fetched again.
     */
    public static synchronized void clearModelConfigCache() {
        modelConfigCache.clear();
    }

    /**
     * Acts only on an entry that is already resolved and whose real component ends in .pnn.
     * Example: "face.g2.pnn" becomes "face.g2", so later lookups return the name without the
     * suffix. subComponentName is shortened by the same four characters, floored at zero length,
     * without checking its own ending.
     */
    public static synchronized void downgradeModel(String modelId) {
        AlmightyHost host = Almighty.getAlmighty();
        if (host == null) {
            return;
        }
        if (FileCheckUtils.isEmpty(modelId)) {
            return;
        }
        CacheEntry entry = modelConfigCache.get(modelId);
        if (entry == null || entry.realComponent == null) {
            return;
        }
        if (entry.realComponent.endsWith(PNN_SUFFIX)) {
            Logger2.warn(TAG, "downgradeModel:%s", modelId);
            entry.realComponent = entry.realComponent.substring(0, entry.realComponent.length() - PNN_SUFFIX.length());
            if (entry.subComponentName != null) {
                entry.subComponentName = entry.subComponentName.substring(0, Math.max(entry.subComponentName.length() - PNN_SUFFIX.length(), 0));
            }
        }
    }

    /**
     * Parses model_config only when the cache is empty, and it does so even when modelId is empty.
     * With checkUpdate set, an entry is resolved once through resolveComponent. It returns null
     * when there is no host, the id is empty, or the id is not in the config.
     */
    private static synchronized CacheEntry getModelConfig(String modelId, boolean checkUpdate) {
        AlmightyHost host = Almighty.getAlmighty();
        if (host == null) {
            return null;
        }
        if (modelConfigCache.isEmpty()) {
            String modelConfig = readModelConfig(host);
            Logger2.info(TAG, "getModelConfig, %s", modelConfig);
            parseModelConfig(host, modelConfig);
        }
        if (FileCheckUtils.isEmpty(modelId)) {
            return null;
        }
        CacheEntry cacheEntry = modelConfigCache.get(modelId);
        if (checkUpdate && cacheEntry != null && cacheEntry.realComponent == null) {
            AlmightyConfigSystem config = host.getConfigSystem();
            resolveComponent(config, cacheEntry);
        }
        return cacheEntry;
    }

    /**
     * The result is memoized in entry.realComponent, so the AB value is read at most once per
     * entry until the cache is cleared. There is no experiment key, an empty AB value, or no
     * groupId: each of these falls back to the plain component name. Example: component "face"
     * with AB value {"groupId":"g2"} gives realComponent "face.g2" and subComponentName "g2".
     */
    private static String resolveComponent(AlmightyConfigSystem config, CacheEntry entry) {
        if (entry.realComponent != null) {
            return entry.realComponent;
        }
        if (FileCheckUtils.isEmpty(entry.experimentKey)) {
            entry.realComponent = entry.componentName;
            return entry.realComponent;
        }
        String groupConfig = config.getAbTestString(entry.experimentKey, "");
        // The raw AB value is recorded before the emptiness check, so
        // getSubComponentExperimentByModelId returns it even when resolution falls back to the
        // plain component.
        entry.experimentValue = groupConfig;
        if (FileCheckUtils.isEmpty(groupConfig)) {
            entry.realComponent = entry.componentName;
            return entry.realComponent;
        }
        String subComponentName = parseGroupId(groupConfig);
        if (subComponentName != null) {
            entry.subComponentName = subComponentName;
            entry.realComponent = entry.componentName + '.' + entry.subComponentName;
            Logger2.info(TAG, "getRealComponent: %s real name is %s", entry.modelId, entry.realComponent);
        } else {
            entry.realComponent = entry.componentName;
        }
        return entry.realComponent;
    }

    /**
     * Returns the resolved component name, which may carry the .groupId suffix. It returns null
     * when the id is empty or unknown.
     */
    public static String getComponentNameByModelId(String modelId) {
        if (FileCheckUtils.isEmpty(modelId)) {
            Logger2.warn(TAG, "getComponentNameByModelId, model id is null");
            return null;
        }
        CacheEntry cacheEntry = getModelConfig(modelId, true);
        if (cacheEntry == null) {
            return null;
        }
        return cacheEntry.realComponent;
    }

    /**
     * Every failure path returns "" rather than null, and so does an entry that has no group id.
     */
    public static String getSubComponentName(String modelId) {
        if (FileCheckUtils.isEmpty(modelId)) {
            return "";
        }
        CacheEntry cacheEntry = getModelConfig(modelId, true);
        if (cacheEntry == null) {
            return "";
        }
        return cacheEntry.subComponentName != null ? cacheEntry.subComponentName : "";
    }

    /**
     * Returns the raw AB value stored during resolution. That value stays null for entries without
     * an experiment key, because resolveComponent never sets it for them.
     */
    public static synchronized String getSubComponentExperimentByModelId(String modelId) {
        if (FileCheckUtils.isEmpty(modelId)) {
            Logger2.warn(TAG, "getSubComponentExperimentByModelId, model id is null");
            return null;
        }
        CacheEntry cacheEntry = getModelConfig(modelId, true);
        if (cacheEntry == null) {
            return null;
        }
        return cacheEntry.experimentValue;
    }

    /**
     * Returns null when the value is not JSON or when its groupId field is missing or empty.
     */
    private static String parseGroupId(String config) {
        String groupId = null;
        try {
            JSONObject jsonObject = new JSONObject(config);
            groupId = jsonObject.optString("groupId");
            if (FileCheckUtils.isEmpty(groupId)) {
                Logger2.info(TAG, "getSubComponentName: lack sub component name.");
                groupId = null;
            }
        } catch (JSONException e) {
            Logger2.info(TAG, "getSubComponentName: parse sub component config failed.", e);
        }
        return groupId;
    }

    /**
     * Carries the model id, the component directory name, the caller's param and the config.json
     * text from lookup through to session creation. The component name is empty when the model has
     * no local files.
     */
    public static class ModelInfo {
        private String modelId;
        private String componentName;
        private String param;
        private String configJson;

        public ModelInfo() {

        }

        public ModelInfo(String id, String componentName) {
            this.modelId = id;
            this.componentName = componentName;
        }

        /**
         * Copies all four fields, configJson included, so the target reflects the source entirely.
         */
        public void copyFrom(ModelInfo modelInfo) {
            this.modelId = modelInfo.modelId;
            this.componentName = modelInfo.componentName;
            this.param = modelInfo.param;
            this.configJson = modelInfo.configJson;
        }

        public String getModelId() {
            return modelId;
        }

        public String getComponentName() {
            return componentName;
        }

        public void setComponentName(String component) {
            this.componentName = component;
        }

        public void setParam(String param) {
            this.param = param;
        }

        public void setConfigJson(String configJson) {
            this.configJson = configJson;
        }

        public String getConfigJson() {
            return configJson;
        }

        @Override
        public String toString() {
            return "ModelInfo{" +
                    "id='" + modelId + '\'' +
                    ", componentName='" + componentName + '\'' +
                    ", param='" + param + '\'' +
                    '}';
        }
    }

    /**
     * Reads config.json inside the given model directory. It returns null when the path is empty
     * or the file does not exist.
     */
    private static String readConfigJson(String modelDirPath) {
        if (FileCheckUtils.isEmpty(modelDirPath)) {
            return null;
        }
        File configFile = new File(modelDirPath, MODEL_CONFIG_FILE);
        if (!configFile.exists()) {
            Logger2.warn(TAG, "getConfig config file not exist:" + configFile);
            return null;
        }
        return FileUtils.readFile(configFile.getAbsolutePath());
    }

    /**
     * Validates that a model can be opened and appends the native library names it needs to
     * soList, with no duplicates: the JNI session library first, then the library of each
     * processor. A modelInfo passed in is filled in place. With register set, the session type and
     * processors are registered at once and soList is cleared on success. The first failing check
     * returns its own status.
     */
    public static AiStatus checkModelAndGetSoList(Context context, SessionInitParam param, List<String> soList,
            ModelInfo modelInfo, boolean register) {
        AlmightyHost host = Almighty.getAlmighty();
        if (host == null) {
            return new AiStatus(StatusCode.PLUGIN_AI_NOT_START);
        }
        int minVersion = param.getMinVersion();
        String modelId = param.getModelId();
        // component name, or the model id when one is given; only used in logs below
        String modelName = param.getComponentName();
        SessionConfigBean sessionConfig = null;
        // With no model id, the component name is used directly and the model config cache is not
        // consulted; otherwise the id is resolved through the cache.
        if (FileCheckUtils.isEmpty(modelId)) {
            if (FileCheckUtils.isEmpty(modelName)) {
                return new AiStatus(StatusCode.PARAM_ERROR);
            }
            if (modelInfo == null) {
                modelInfo = new ModelInfo(null, modelName);
            } else {
                modelInfo.setComponentName(modelName);
            }
            // An empty version means the component is not installed locally.
            if (FileCheckUtils.isEmpty(host.getFileSystem().getVersion(modelName))) {
                return new AiStatus(StatusCode.MODEL_NOT_FOUND);
            }
        } else {
            ModelInfo cachedInfo = getModelInfo(host, modelId);
            if (cachedInfo == null) {
                return new AiStatus(StatusCode.MODEL_NOT_FOUND);
            }
            if (modelInfo == null) {
                modelInfo = cachedInfo;
            } else {
                modelInfo.copyFrom(cachedInfo);
            }
            // Writes the resolved component back into the caller's param.
            param.setComponentName(modelInfo.componentName);
            modelName = modelId;
        }
        String type;
        if (!FileCheckUtils.isEmpty(modelInfo.componentName)) {
            AlmightyFileSystem fileSystem = host.getFileSystem();
            // The component is put on the file system blacklist only for the length of the config
            // read and taken off straight after.
            List<String> blacklist = Collections.singletonList(modelInfo.componentName);
            fileSystem.addBlacklist(blacklist);
            String configJson = readConfigJson(fileSystem.getPath(modelInfo.componentName));
            fileSystem.removeBlacklist(blacklist);
            modelInfo.setConfigJson(configJson);
            if (FileCheckUtils.isEmpty(configJson)) {
                Logger2.warn(TAG, "checkModelAndGetSoList, model config is null: %s, %s", modelInfo.componentName, modelName);
                return new AiStatus(StatusCode.MODEL_NOT_FOUND);
            }
            // If the converter returns null, a minimal config is built by hand from config.json.
            // That needs a string id field, and the version defaults to 0; without an id the call
            // fails with CONFIG_ERROR.
            sessionConfig = host.getJsonConverter().fromJson(configJson, SessionConfigBean.class);
            if (sessionConfig == null) {
                try {
                    JSONObject jsonObject = new JSONObject(configJson);
                    String id = jsonObject.getString("id");
                    int version = jsonObject.optInt("version");
                    sessionConfig = new SessionConfigBean();
                    sessionConfig.setId(id);
                    sessionConfig.setVersion(version);
                } catch (Exception e) {
                    Logger2.warn(TAG, "checkModel.parseJson", e);
                }
                if (sessionConfig == null) {
                    Logger2.warn(TAG, "checkModelAndGetSoList, parse model config failed: %s, %s", modelInfo.componentName, modelName);
                    return new AiStatus(StatusCode.CONFIG_ERROR, "parse config.json failed");
                }
            }
            // When they differ, the requested model id replaces the id written in config.json.
            if (!FileCheckUtils.isEmpty(modelId) && !FileCheckUtils.isEqual(modelId, sessionConfig.getId())) {
                Logger2.warn(TAG, "param id:%s != config id:%s", modelId, sessionConfig.getId());
                sessionConfig.setId(modelId);
            }
            // Example: config version 3 against a minVersion of 5 fails with
            // CONFIG_MIN_VERSION_LIMIT.
            if (sessionConfig.getVersion() < minVersion) {
                Logger2.warn(TAG, "checkModelAndGetSoList, version(%d) is less than min version(%d), %s",
                        sessionConfig.getVersion(), minVersion, modelName);
                return new AiStatus(StatusCode.CONFIG_MIN_VERSION_LIMIT);
            }
            // The session type falls back to the config id. With no component at all, the model id
            // itself is the type.
            type = sessionConfig.getType();
            if (FileCheckUtils.isEmpty(type)) {
                type = sessionConfig.getId();
            }
        } else {
            type = modelId;
        }
        Class<? extends AlmightyAiJni> aiJniClass = aiJniClasses.get(type);
        if (aiJniClass == null) {
            Logger2.warn(TAG, "checkModelAndGetSoList, unknown ai session type:%s", type);
            return new AiStatus(StatusCode.CONFIG_UNKNOWN_TYPE);
        }
        AlmightyAiJni aiJni;
        try {
            // The instance is needed only to read its library name here and, when register is set,
            // to load and register it.
            aiJni = aiJniClass.newInstance();
        } catch (Exception e) {
            Logger2.info(TAG, "checkModelAndGetSoList, AlmightyAiJni newInstance failed!", e);
            return new AiStatus(StatusCode.PARAM_ERROR, aiJniClass + " newInstance failed!");
        }
        String soName = aiJni.getName();
        if (!FileCheckUtils.isEmpty(soName) && !soList.contains(soName)) {
            soList.add(soName);
        }
        if (sessionConfig != null) {
            List<ModelConfigBean> configs = sessionConfig.getModel();
            if (configs != null) {
                // Processor names are gathered from every model entry, and the set drops names
                // shared between entries. An unregistered name fails the whole check.
                Set<String> needLoadProcessors = new HashSet<>();
                for (ModelConfigBean config : configs) {
                    String preprocessor = config.getPreprocessor();
                    if (!FileCheckUtils.isEmpty(preprocessor)) {
                        needLoadProcessors.add(preprocessor);
                    }
                    String postprocessor = config.getPostprocessor();
                    if (!FileCheckUtils.isEmpty(postprocessor)) {
                        needLoadProcessors.add(postprocessor);
                    }
                }
                if (!needLoadProcessors.isEmpty()) {
                    for (String processorName : needLoadProcessors) {
                        AiModel processor = processors.get(processorName);
                        if (processor == null) {
                            Logger2.warn(TAG, "checkModelAndGetSoList, unknown processor:%s", processorName);
                            return new AiStatus(StatusCode.CONFIG_UNKNOWN_PROCESSOR);
                        }
                        String processorSo = processor.getName();
                        if (!FileCheckUtils.isEmpty(processorSo) && !soList.contains(processorSo)) {
                            soList.add(processorSo);
                        }
                    }
                }
            }
        }
        // Once registration has succeeded, soList is cleared, so the caller is left with no
        // libraries still to load.
        if (register) {
            AiStatus registerStatus = registerSession(host, modelId, type, aiJni, sessionConfig);
            if (registerStatus.code != StatusCode.SUCCESS) {
                return registerStatus;
            }
            soList.clear();
        }
        return new AiStatus(StatusCode.SUCCESS);
    }

    /**
     * Requires the provider's library to be installed and then loaded; either failure reports
     * SO_NOT_READY with the library name. Registration counts as successful only if the provider
     * then reports the model id.
     */
    private static AiStatus initAiRegister(Context context, AlmightyHost host, AiModelProvider aiModelProvider, String modelId) {
        String so = aiModelProvider.getName();
        if (!host.getSoLoader().isInstalled(context, so)) {
            Logger2.warn(TAG, "initAiRegister so(%s) not exist!", so);
            return new AiStatus(StatusCode.SO_NOT_READY, so);
        }
        if (!host.getSoLoader().load(so)) {
            Logger2.warn(TAG, "initAiRegister load so(%s) failed!", so);
            return new AiStatus(StatusCode.SO_NOT_READY, so);
        }
        if (aiModelProvider.hasModel(modelId)) {
            return new AiStatus(StatusCode.SUCCESS);
        } else {
            return new AiStatus(StatusCode.SESSION_REGISTER_ERROR);
        }
    }

    /**
     * Reads and checks config.json, confirms the model id is known, and registers the session type
     * and processors. It then pushes the model config to native code once, creates the native
     * session and wraps it in a BaseAiSession. Each failure returns a status instead of a session.
     */
    private static AiResponse<AiReleasable> createInner(
            Context context, AlmightyHost host, ModelInfo modelInfo,
            int pluginAiVersion,
            AiModelConfig initConfig,
            String sessionId,
            AiMode mode,
            String experimentId,
            String bizType) {
        String modelId = modelInfo.getModelId(), type, modelConfig;
        SessionConfigBean sessionConfig;
        int localVersion;
        // Without a component there is no config.json. The type is the model id, the version is 0,
        // and the processor registration and output check are skipped.
        if (FileCheckUtils.isEmpty(modelInfo.componentName)) {
            type = modelId;
            localVersion = 0;
            modelConfig = "";
            sessionConfig = null;
        } else {
            AlmightyFileSystem fileSystem = host.getFileSystem();
            String modelDir = fileSystem.getPath(modelInfo.componentName);
            String configJson = readConfigJson(modelDir);
            if (FileCheckUtils.isEmpty(configJson)) {
                Logger2.warn(TAG, "createInner, readConfig failed! %s", modelDir);
                return AiResponse.ofCode(StatusCode.MODEL_INNER_FILE_NOT_EXIST);
            }
            SessionConfigBean config = host.getJsonConverter().fromJson(configJson, SessionConfigBean.class);
            if (config == null) {
                Logger2.warn(TAG, "createInner, parse config error");
                return AiResponse.ofStatus(new AiStatus(StatusCode.CONFIG_ERROR, "parse config.json failed!"));
            }
            String configId = modelInfo.modelId;
            // As in checkModelAndGetSoList, a requested model id overrides the id written in
            // config.json.
            if (!FileCheckUtils.isEmpty(configId) && !FileCheckUtils.isEqual(configId, config.getId())) {
                Logger2.warn(TAG, "param id:%s != config id:%s", configId, config.getId());
                config.setId(configId);
            }
            localVersion = config.getVersion();
            // pluginAiVersion is the caller's minimum version. Example: local version 2 against a
            // minimum of 4 returns CONFIG_MIN_VERSION_LIMIT.
            if (localVersion < pluginAiVersion) {
                Logger2.warn(TAG, "createInner, config version:%d, min version:%d", localVersion, pluginAiVersion);
                return AiResponse.ofCode(StatusCode.CONFIG_MIN_VERSION_LIMIT);
            }
            type = config.getType();
            if (FileCheckUtils.isEmpty(type)) {
                type = modelInfo.modelId;
            }
            sessionConfig = config;
            modelConfig = configJson;
        }
        // A given model id must have an entry in the model config. checkUpdate is false, so no AB
        // lookup is triggered here.
        CacheEntry modelConfigEntry = getModelConfig(modelId, false);
        if (modelConfigEntry == null && !FileCheckUtils.isEmpty(modelId)) {
            Logger2.warn(TAG, "createInner, checkAndFetchModelConfig failed, :%s", modelId);
            return AiResponse.ofCode(StatusCode.CONFIG_UNKNOWN_MODEL_ID);
        }
        Class<? extends AlmightyAiJni> aiJniClass = aiJniClasses.get(type);
        if (aiJniClass == null) {
            Logger2.warn(TAG, "createInner, unknown ai session type:%s", type);
            return AiResponse.ofCode(StatusCode.CONFIG_UNKNOWN_TYPE);
        }
        AlmightyAiJni aiJni;
        try {
            aiJni = aiJniClass.newInstance();
        } catch (Exception e) {
            Logger2.info(TAG, "createInner, AlmightyAiJni newInstance failed!", e);
            return AiResponse.ofStatus(new AiStatus(StatusCode.UNKNOWN_ERROR, aiJniClass + " newInstance failed!"));
        }
        // JNI injection runs only after the session type and processors have registered.
        AiStatus registerStatus = registerSession(host, modelId, type, aiJni, sessionConfig);
        if (registerStatus.code != StatusCode.SUCCESS) {
            return AiResponse.ofStatus(registerStatus);
        } else {
            AiInitializer.injectJni();
        }
        // The model config is handed to native code once per process, on the first creation that
        // gets this far. The flag is cleared whatever applyModelConfig returns, because that
        // result is only logged.
        synchronized (AlmightyAIModelManager.class) {
            if (modelConfigPending) {
                updateModelConfig(host);
                modelConfigPending = false;
            }
        }
        // An explicit experiment id from the caller wins; otherwise the cached AB value is used,
        // which may be null.
        String experiment = experimentId;
        if (FileCheckUtils.isEmpty(experiment)) {
            experiment = getSubComponentExperimentByModelId(modelId);
        }
        // A null directory is passed as "".
        String modelDir = host.getFileSystem().getPath(modelInfo.componentName);
        if (modelDir == null) {
            modelDir = "";
        }
        AlmightyAiJni.AiCreateParams param = new AlmightyAiJni.AiCreateParams(modelId, modelInfo.componentName, String.valueOf(localVersion), modelDir, pluginAiVersion, modelInfo.param, 0, experiment, initConfig, bizType, mode, modelConfig);
        AiStatus aiStatus = aiJni.createSession(param);
        if (aiStatus.code != StatusCode.SUCCESS) {
            return AiResponse.ofStatus(aiStatus);
        }
        List<String> configOutput = null;
        if (sessionConfig != null) {
            configOutput = sessionConfig.getOutput();
            // Single-session JNIs need a non-empty output list in config.json; other JNI kinds
            // accept a missing one.
            if (aiJni instanceof AlmightySingleSessionJni) {
                if (configOutput == null || configOutput.isEmpty()) {
                    return AiResponse.ofCode(StatusCode.CONFIG_OUTPUT_ERROR);
                }
            }
        }
        SessionConfig config = new SessionConfig(modelId, experiment, localVersion, configOutput);
        BaseAiSession aiSession = new BaseAiSession(aiJni, config, bizType);
        // The session reports its own status, and a failure is returned in place of the session.
        AiStatus result = aiSession.getSuccessResult();
        if (result.code != StatusCode.SUCCESS) {
            return AiResponse.ofStatus(result);
        }
        return AiResponse.success(aiSession);
    }

    /**
     * Re-reads the raw model_config and passes it to native code. The result is only logged.
     */
    private static void updateModelConfig(AlmightyHost host) {
        String json = readModelConfig(host);
        Logger2.info(TAG, "updateModelConfig, " + AlmightyCommonSessionJni.applyModelConfig(json));
    }

    /**
     * Registers the session type first and then, only when a config is present, its processors.
     * The first failure is returned.
     */
    private static AiStatus registerSession(AlmightyHost host, String modelId, String type, AlmightyAiJni jni, SessionConfigBean sessionConfig) {
        AiStatus aiStatus = registerSessionIfAbsent(host.getContext(), host, modelId, type, jni);
        if (aiStatus.code != StatusCode.SUCCESS) {
            return aiStatus;
        }
        if (sessionConfig != null) {
            aiStatus = registerModelProcessors(host.getContext(), host, sessionConfig);
            if (aiStatus.code != StatusCode.SUCCESS) {
                return aiStatus;
            }
        }
        return new AiStatus(StatusCode.SUCCESS);
    }

    /**
     * The lock is held across the library load, so each type is loaded at most once. A failed load
     * leaves the type unrecorded, and a later call tries again.
     */
    private static AiStatus registerSessionIfAbsent(Context context, AlmightyHost host, String modelId, String type, AlmightyAiJni jni) {
        synchronized (registeredSessionTypes) {
            if (registeredSessionTypes.contains(type)) {
                return new AiStatus(StatusCode.SUCCESS);
            }
            AiStatus aiStatus = initAiRegister(context, host, jni, modelId);
            if (aiStatus.code != StatusCode.SUCCESS) {
                Logger2.warn(TAG, "createInner, ai session type:%s, class name:%s register failed!", type, jni.getClass().getName());
                return aiStatus;
            }
            registeredSessionTypes.add(type);
        }
        return new AiStatus(StatusCode.SUCCESS);
    }

    /**
     * Each processor is registered with the config id as the model id that its provider must
     * report. The first failure stops the loop. Processors already recorded in this call stay
     * recorded.
     */
    private static AiStatus registerModelProcessors(Context context, AlmightyHost host, SessionConfigBean sessionConfig) {
        List<ModelConfigBean> configs = sessionConfig.getModel();
        Set<String> needLoadProcessors = null;
        if (configs != null) {
            needLoadProcessors = new HashSet<>();
            for (ModelConfigBean config : configs) {
                String preprocessor = config.getPreprocessor();
                if (!FileCheckUtils.isEmpty(preprocessor)) {
                    needLoadProcessors.add(preprocessor);
                }
                String postprocessor = config.getPostprocessor();
                if (!FileCheckUtils.isEmpty(postprocessor)) {
                    needLoadProcessors.add(postprocessor);
                }
            }
        }
        if (needLoadProcessors != null && !needLoadProcessors.isEmpty()) {
            synchronized (registeredProcessors) {
                for (String processorName : needLoadProcessors) {
                    if (registeredProcessors.contains(processorName)) {
                        continue;
                    }
                    AiModel processor = processors.get(processorName);
                    if (processor == null) {
                        Logger2.warn(TAG, "createInner, unknown processor:%s", processorName);
                        return new AiStatus(StatusCode.CONFIG_UNKNOWN_PROCESSOR);
                    }
                    AiStatus aiStatus = initAiRegister(context, host, processor, sessionConfig.getId());
                    if (aiStatus.code != StatusCode.SUCCESS) {
                        Logger2.warn(TAG, "createInner, register processor:%s failed!", processorName);
                        return aiStatus;
                    }
                    registeredProcessors.add(processorName);
                }
            }
        }
        return new AiStatus(StatusCode.SUCCESS);
    }

    /**
     * Needs a model id or a component name. A model id is resolved through the model config cache,
     * while a bare component name is used directly. Example: an empty model id with component "c"
     * gives ModelInfo(null, "c"); createInner then accepts the missing cache entry because the id
     * is empty.
     */
    public static AiResponse<AiReleasable> createSession(AlmightyHost host, Context context, SessionInitParam param) {
        String modelId = param.getModelId();
        String componentName = param.getComponentName();
        if (FileCheckUtils.isEmpty(modelId) && FileCheckUtils.isEmpty(componentName)) {
            Logger2.warn(TAG, "create, modelId and componentName is empty");
            return AiResponse.ofStatus(new AiStatus(StatusCode.PARAM_ERROR, "model id is empty"));
        }
        String tempModelId = FileCheckUtils.isEmpty(modelId) ? componentName : modelId;
        AlmightyFileSystem fileSystem = host.getFileSystem();
        ModelInfo modelInfo;
        if (FileCheckUtils.isEmpty(modelId)) {
            modelInfo = new ModelInfo(null, componentName);
        } else {
            modelInfo = getModelInfo(host, modelId);
        }
        // Only the model id path can reach this, when the id is missing from the model config.
        if (modelInfo == null) {
            Logger2.warn(TAG, "createSession, get modelInfo failed!:" + tempModelId);
            return AiResponse.ofCode(StatusCode.CONFIG_UNKNOWN_MODEL_ID);
        }
        modelInfo.setParam(param.getParam());
        if (FileCheckUtils.isEmpty(modelInfo.componentName)) {
            return createInner(context, host, modelInfo, param.getMinVersion(),
                    param.getConfig(),
                    null,
                    param.getMode(),
                    param.getExperiment(),
                    param.getBizType());
        } else {
            // A component must be installed and not mid-update before a session opens. It stays
            // blacklisted for the whole createInner call and is taken off on both return paths.
            String version = fileSystem.getVersion(modelInfo.componentName);
            if (FileCheckUtils.isEmpty(version)) {
                return AiResponse.ofCode(StatusCode.MODEL_NOT_FOUND);
            }
            final List<String> blacklist = Collections.singletonList(modelInfo.componentName);
            fileSystem.addBlacklist(blacklist);
            boolean isUpdating = fileSystem.isUpdating(modelInfo.componentName);
            if (isUpdating) {
                fileSystem.removeBlacklist(blacklist);
                return AiResponse.ofCode(StatusCode.MODEL_IS_UPDATING);
            } else {
                AiResponse<AiReleasable> response = createInner(
                        context, host, modelInfo,
                        param.getMinVersion(),
                        param.getConfig(),
                        null,
                        param.getMode(),
                        param.getExperiment(),
                        param.getBizType()
                );
                fileSystem.removeBlacklist(blacklist);
                return response;
            }
        }
    }

    /**
     * Resolves the component through the AB-aware cache. An empty resolved component yields a
     * ModelInfo with "" as its component, which createInner treats as a model that has no local
     * files.
     */
    private static ModelInfo getModelInfo(AlmightyHost host, String modelId) {
        CacheEntry cacheConfig = getModelConfig(modelId, true);
        if (cacheConfig == null) {
            Logger2.warn(TAG, "getModelInfo, can't get cacheConfig for model id %s", modelId);
            return null;
        }
        String realComponent = cacheConfig.realComponent;
        if (FileCheckUtils.isEmpty(realComponent)) {
            return new ModelInfo(modelId, "");
        }
        return new ModelInfo(modelId, realComponent);
    }

    /**
     * componentName is the raw value from model_config. realComponent is null until resolution,
     * then holds the component or component.groupId. experimentValue is the raw AB value, and
     * subComponentName is the groupId.
     */
    private static class CacheEntry {
        String modelId;
        String componentName;
        String experimentKey;
        String experimentValue;
        String subComponentName;
        String realComponent;
    }
}
