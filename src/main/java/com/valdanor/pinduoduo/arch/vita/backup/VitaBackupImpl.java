/*
 * Holds the registry of backup components for the current process and answers lookups against it.
 * The constructor runs the filtering once: components and their resource-file lists from
 * BuiltInInfo are split by whether their name is in TITAN_BACKUP_COMPS. A Titan process keeps only
 * those names, and any other process keeps everything else. The lookup, version and decompression
 * methods then read the two resulting maps through getBackupCompMap and getBackupCompResourcesMap,
 * which fall back to an empty map and an error report if a field is null.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VitaBackupImpl implements VitaBackup {
    private static final String TAG = "Vita.VitaBackup";
    private static final List<String> TITAN_BACKUP_COMPS = new ArrayList<>();
    public static final String TYPE_AUTO = "auto";
    public static final String TYPE_MANUAL_SYNC = "manual_sync";
    public static final String TYPE_MANUAL_ASYNC = "manual_async";
    /**
     * Sentinel returned for a name with no backup component; isBackupNewerThanLocal treats it as
     * meaning there is no backup.
     */
    private static final String EMPTY_VERSION = "0.0.0";
    private Map<String, IVitaComponent> mBackupCompMap = null;
    private Map<String, List<String>> mBackupCompResourcesMap = null;

    public VitaBackupImpl() {
        setBackupCompForCurrentProc();
    }

    @Override
    public IVitaComponent getBackupComp(final String uniqueName) {
        return getBackupCompMap().get(uniqueName);
    }

    @Override
    public boolean isBackupNewerThanLocal(final String uniqueName) {
        // A name absent from the registry yields 0.0.0 and so returns false, as does a backup
        // whose own version is literally 0.0.0. With no local copy, any other backup version
        // counts as newer: backup 1.2.0 with no local entry returns true.
        String backupVersion = getBackupCompVersion(uniqueName);
        if (EMPTY_VERSION.equals(backupVersion)) {
            return false;
        }
        LocalComponentInfo localComp = VitaContext.getModuleProvider().localCompInfoManager().getLocalComp(uniqueName);
        if (localComp == null) {
            return true;
        }
        // When both sides are present, the result is whatever VersionUtils.leftLargerRightVersion
        // reports with the backup version on the left and the local version on the right.
        return VersionUtils.leftLargerRightVersion(backupVersion, localComp.version);
    }

    @Override
    public boolean isBackupComp(String uniqueName) {
        return getBackupComp(uniqueName) != null;
    }

    @Override
    public String getBackupCompVersion(String comp) {
        IVitaComponent backupComp = getBackupCompMap().get(comp);
        if (backupComp == null) {
            return EMPTY_VERSION;
        }
        return backupComp.version();
    }

    private void setBackupCompForCurrentProc() {
        List<IVitaComponent> vitaComponentsOld = BuiltInInfo.createVitaComponents();
        // ConcurrentHashMap rejects null keys and values, which is why null components and null
        // names are skipped before any put; a repeated name keeps the last component seen.
        Map<String, IVitaComponent> compsNew = new ConcurrentHashMap<>();
        boolean isTitanProcess = ProcessUtils.isTitanProcess();
        for (IVitaComponent vitaComponent : vitaComponentsOld) {
            if (vitaComponent == null) {
                continue;
            }
            if (vitaComponent.uniqueName() == null) {
                continue;
            }
            // Titan 进程只保留 Titan 组件，其他进程排除 Titan 组件。
            if (isTitanProcess) {
                if (TITAN_BACKUP_COMPS.contains(vitaComponent.uniqueName())) {
                    compsNew.put(vitaComponent.uniqueName(), vitaComponent);
                }
            } else {
                if (!TITAN_BACKUP_COMPS.contains(vitaComponent.uniqueName())) {
                    compsNew.put(vitaComponent.uniqueName(), vitaComponent);
                }
            }
            // Logs every component that has a name, whether or not the process filter kept it.
            Logger2.info(TAG, "compId: %s version: %s dir: %s", vitaComponent.uniqueName(), vitaComponent.version(), vitaComponent.dirName());
        }
        Map<String, List<String>> compResourcesMap = BuiltInInfo.createVitaBackupFileMap();
        Map<String, List<String>> compSourcesMapNew = new HashMap<>();
        // A null or empty resource map leaves compSourcesMapNew empty rather than null, so the
        // resources getter has nothing to report.
        if (compResourcesMap != null && !compResourcesMap.isEmpty()) {
            if (isTitanProcess) {
                // In a Titan process only names listed in TITAN_BACKUP_COMPS are copied, and only
                // when the source map has that key, so names without resource lists are not added.
                for (String component : TITAN_BACKUP_COMPS) {
                    if (compResourcesMap.containsKey(component)) {
                        compSourcesMapNew.put(component, compResourcesMap.get(component));
                    }
                }
            } else {
                // Other processes copy the whole map and then drop every Titan name, which mirrors
                // the component filter above.
                compSourcesMapNew.putAll(compResourcesMap);
                for (String component : TITAN_BACKUP_COMPS) {
                    if (compResourcesMap.containsKey(component)) {
                        compSourcesMapNew.remove(component);
                    }
                }
            }
        }

        mBackupCompMap = compsNew;
        mBackupCompResourcesMap = compSourcesMapNew;
        Logger2.info(TAG, "setBackupCompResourcesMap, compsNew: %s, compSourcesMapNew: %s", compsNew, compSourcesMapNew);
    }

    @Override
    public Map<String, IVitaComponent> getBackupCompMap() {
        // The field is read once into a local, so the null check and the return see the same
        // reference. When it is null, an unexpected-state report is sent and a fresh empty map is
        // returned. That map is not stored, so changes made to it are lost and the report repeats
        // on the next call.
        Map<String, IVitaComponent> backupCompMap = mBackupCompMap;
        if (backupCompMap != null) {
            return backupCompMap;
        }
        VitaContext.getErrorReporter().onUnexpected("getNullBackupCompMap");
        return new HashMap<>();
    }

    @Override
    public Map<String, List<String>> getBackupCompResourcesMap() {
        Map<String, List<String>> backupCompResourcesMap = mBackupCompResourcesMap;
        if (backupCompResourcesMap != null) {
            return backupCompResourcesMap;
        }
        VitaContext.getErrorReporter().onUnexpected("getNullBackupCompResourcesMap");
        return new HashMap<>();
    }

    @Override
    public boolean decompressAssetComp(IVitaComponent vitaComponent, VitaBackupListener listener) {
        // Looks the name up in the backup instance held by VitaContext, not necessarily this
        // object, and returns false for a component that is not registered there; vitaComponent
        // itself must be non-null because its name is read first.
        if (VitaContext.getVitaBackup().getBackupComp(vitaComponent.uniqueName()) == null) {
            Logger2.info(TAG, "vitaComponent is null");
            return false;
        }
        // The component is converted to a LocalComponentInfo and handed, with the listener, to the
        // patch for its name; the boolean result is that patch's decompressAssetsComp result.
        LocalComponentInfo localComp = LocalComponentInfo.fromVitaComponent(vitaComponent);
        return VitaContext.getComponentPatchManager().getComponentPatch(vitaComponent.uniqueName())
                .decompressAssetsComp(localComp, listener);
    }
}
