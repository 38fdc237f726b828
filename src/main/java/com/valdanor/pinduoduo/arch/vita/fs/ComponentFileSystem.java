/*
 * Hands out one ComponentManager per component id, created lazily and cached, and holds what those
 * managers share: the file manager, the local component info manager, a whitelist of ids read from
 * configuration and a global GC lock file.
 */
package com.valdanor.pinduoduo.arch.vita.fs;

import com.valdanor.pinduoduo.arch.vita.IVitaFileManager;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.local.LocalCompInfoManager;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentFileSystem {
    private static final String TAG = "Vita.ComponentFileSystem";

    private final IVitaFileManager vitaFileManager;
    private final LocalCompInfoManager localCompInfoManager;
    private final Map<String, ComponentManager> componentManagerMap = new ConcurrentHashMap<>();
    /**
     * 组件校验白名单，位于该列表里的组件读取时校验失败仍可读取
     */
    private final List<String> componentValidWhiteList = new ArrayList<>();
    /* 垃圾回收锁 */
    private final VLock gcLock = VLock.get(new File(VitaContext.getLockFileDir(), "gc.vlock"));

    public ComponentFileSystem(LocalCompInfoManager localCompInfoManager, IVitaFileManager localComponent) {
        this.vitaFileManager = localComponent;
        this.localCompInfoManager = localCompInfoManager;
        initCompValidWhiteList();
    }

    /**
     * The config value is parsed as a JSON list of strings; when the parsed list is empty the
     * whitelist stays empty. Each manager takes its whitelist flag once, when it is created.
     */
    private void initCompValidWhiteList() {
        String compListJson = VitaContext.getConfigCenter().getConfiguration("component.vita_comp_file_check_white_list", "");
        List<String> compList = JsonFormatUtils.fromJsonList(compListJson, String.class);
        if (!MapUtils.isEmpty(compList)) {
            componentValidWhiteList.addAll(compList);
        }
    }

    public ComponentManager getComponentManager(String compId) {
        ComponentManager componentManager = componentManagerMap.get(compId);
        if (componentManager != null) {
            return componentManager;
        }
        // Double-checked creation: the lock-free read serves the common case, and synchronizing on
        // the interned id makes callers with equal ids share one monitor, so only one manager is
        // stored per id.
        synchronized (compId.intern()) {
            componentManager = componentManagerMap.get(compId);
            if (componentManager == null) {
                componentManager = new ComponentManager(this, localCompInfoManager, vitaFileManager, compId, componentValidWhiteList.contains(compId));
                componentManagerMap.put(compId, componentManager);
            }
            return componentManager;
        }
    }

    /**
     * Update locks in ComponentManager take this lock in read mode before the component's own
     * write lock.
     */
    public VLock getGCLock() {
        return gcLock;
    }

    public void gc() {
    }
}
