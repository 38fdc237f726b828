/*
 * Controls reading, updating, patching and uninstalling one component's files through two
 * file-backed locks. The component's own lock is taken for read by readers and for write by
 * updates and deletes, and updates also hold the shared GC lock in read mode. getReadableComp is
 * the read path: it may first extract a backup, then takes the read lock and checks version and
 * file integrity against a cached Md5Checker. It returns a component that keeps the read lock
 * until released. patchUpgrade moves an unzipped patch into place under the update lock and
 * registers it only after its MD5 check passes.
 */
package com.valdanor.pinduoduo.arch.vita.fs;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.IVitaFileManager;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.comp.CompReadErrorMonitor;
import com.valdanor.pinduoduo.arch.vita.fs.comp.CompReadListener;
import com.valdanor.pinduoduo.arch.vita.fs.comp.ReadableVitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.comp.ReadableVitaCompImpl;
import com.valdanor.pinduoduo.arch.vita.fs.local.LocalCompInfoManager;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.module.VersionControl;
import com.valdanor.pinduoduo.arch.vita.utils.FileUtils;
import com.valdanor.pinduoduo.arch.vita.utils.Maps;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.storage2.StorageDirs;
import com.valdanor.pinduoduo.vita.patch.c.Md5Util;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public class ComponentManager {
    /**
     * Marks int arguments meant to be one of the two constants below; it is kept only in source,
     * so nothing checks it at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface READ_VALIDATE_TYPE {
    }

    public static final int READ_VALIDATE_FILE_LENGTH = 0;
    public static final int READ_VALIDATE_MD5 = 1;

    public static final String TAG = "Vita.ComponentManager";

    private final ComponentFileSystem compFileSystem;
    private final LocalCompInfoManager localCompInfoManager;
    private final IVitaFileManager vitaFileManager;
    private final String compId;
    /**
     * The id's MD5 names the lock files, as "<md5>.vlock" here and in deleteVLockFile, so both
     * refer to the same file.
     */
    private final String compIdMd5;
    private final VLock vLocker;

    private final VersionControl versionControl;
    private final boolean isValidWhiteComp;

    /**
     * Parsed checkers cached by component version; filled by getMd5Checker.
     */
    private final Map<String, Md5Checker> md5CheckerMap = new HashMap<>();
    /**
     * Background handler that runs the unreleased-read timeout tasks posted by getReadableComp.
     */
    private final SafeHandler handler = HandlerBuilder.createLegacyBackgroundWrapper(ThreadBiz.BS);

    ComponentManager(ComponentFileSystem compFileSystem, LocalCompInfoManager localCompInfoManager,
                     IVitaFileManager vitaFileManager, String compId, boolean isValidWhiteComp) {
        this.compFileSystem = compFileSystem;
        this.localCompInfoManager = localCompInfoManager;
        this.vitaFileManager = vitaFileManager;
        this.compId = compId;
        this.compIdMd5 = Md5Util.md5OfString(compId);
        vLocker = VLock.get(new File(VitaContext.getLockFileDir(), compIdMd5 + ".vlock"));
        versionControl = VitaContext.getModuleProvider().versionControl();
        this.isValidWhiteComp = isValidWhiteComp;
    }

    /**
     * Returns null in four cases: no local copy exists, the version is rejected, no checker can be
     * loaded, or validation fails for a component outside the whitelist. Each of these paths
     * unlocks the read lock before returning. A returned component still holds the read lock, and
     * readListener is told of each stage from begin to release.
     */
    public ReadableVitaComp getReadableComp(CompReadListener readListener, @READ_VALIDATE_TYPE int checkType, boolean checkVersion, boolean trackError) {
        readListener.onReadBegin(compId);
        mainThreadWarningCheck(compId);

        // Backup extraction runs before the read lock is taken, and its result is passed on to
        // onReadLocalCompExist.
        boolean tryExtractBackup = tryExtractBackup(compId);
        // lock读耗时统计
        long stTime = SystemClock.currentThreadTimeMillis();
        // Timing brackets only the lock call; SystemClock.currentThreadTimeMillis counts time the
        // calling thread spends running, so lockRead is thread time, not elapsed time.
        vLocker.lockRead("getReadableComponent");
        long lockRead = SystemClock.currentThreadTimeMillis() - stTime;
        LocalComponentInfo localComponentInfo = VitaContext.getVitaFileManager().getLocalComponent(compId);
        if (localComponentInfo == null) {
            vLocker.unlockRead("getReadableComponent");
            return null;
        }
        // Version control is consulted only when checkVersion is true.
        if (checkVersion && !versionControl.isValid(localComponentInfo.uniqueName, localComponentInfo.version)) {
            Logger2.warn(TAG, "getReadableComponent, compId: %s, version: %s not valid by version control",
                    localComponentInfo.uniqueName, localComponentInfo.version);
            vLocker.unlockRead("getReadableComponent");
            return null;
        }
        readListener.onReadLocalCompExist(compId, localComponentInfo.version, tryExtractBackup, lockRead);
        ReadableVitaComp vitaComp = new ReadableVitaCompImpl(this, localComponentInfo);
        Md5Checker md5Checker = getMd5Checker(localComponentInfo.version);
        if (md5Checker != null) {
            vitaComp.setMd5Checker(md5Checker);
        } else {
            // A missing checker counts as a validation failure; the component is reported and
            // uninstalled only when trackError is true, otherwise it is just refused.
            CompReadErrorMonitor.onReadValidateFail(compId, "md5Checker is null");
            readListener.onReadValidateFail(compId, vitaComp);
            vLocker.unlockRead("getReadableComponent");
            if (trackError) {
                VitaContext.getModuleProvider().errorTracker().track(compId, 32);
                VitaContext.getVitaManager().uninstallComp(compId);
            }
            return null;
        }
        Pair<Boolean, String> readValidatePair;
        // READ_VALIDATE_MD5 runs validateMd5; any other value, including
        // READ_VALIDATE_FILE_LENGTH, runs validateFileLength.
        if (checkType == READ_VALIDATE_MD5) {
            readValidatePair = md5Checker.validateMd5(vitaComp.getFilesDir());
        } else {
            readValidatePair = md5Checker.validateFileLength(vitaComp.getFilesDir());
        }
        Logger2.verbose(TAG, "compId: %s, read validate result: %s, validate type: %s", compId, readValidatePair.first, checkType);
        if (!readValidatePair.first) {
            CompReadErrorMonitor.onReadValidateFail(compId, readValidatePair.second);
            readListener.onReadValidateFail(compId, vitaComp);
            // Whitelisted components fall through after a failed check, keeping the read lock and
            // being returned as if they had passed, except that onReadValidatePass is not called.
            if (!isValidWhiteComp) {
                vLocker.unlockRead("getReadableComponent");
                if (trackError) {
                    VitaContext.getModuleProvider().errorTracker().track(compId, 31);
                    VitaContext.getVitaManager().uninstallComp(compId);
                }
                Logger2.warn(TAG, "compId: %s integrity verification fail!", compId);
                return null;
            }
        } else {
            readListener.onReadValidatePass(compId, vitaComp);
        }
        // The Throwable is both the token that identifies the posted task for removal and a record
        // of this call's stack, passed to the timeout report.
        Throwable unReleaseTimeoutToken = new Throwable();
        // Fires after 10 * 60 * 1000 = 600000 ms of uptime, ten minutes, unless onRelease removes
        // it first.
        handler.postAtTime("Component#unReleaseTimeout",
                () -> CompReadErrorMonitor.onReadUnReleaseTimeout(compId, unReleaseTimeoutToken),
                unReleaseTimeoutToken, SystemClock.uptimeMillis() + 10 * 60 * 1000);
        vitaComp.addListener(new ReadableVitaComp.Listener() {
            @Override
            public void onRelease(ReadableVitaComp vitaComp) {
                // 正常回调，取消定时任务
                handler.removeTasksAndMessages(unReleaseTimeoutToken);
                readListener.onReadRelease(compId, vitaComp);
            }

            // Finalization without a release is reported, then release is called on the
            // component's behalf.
            @Override
            public void unReleaseWhenFinalize(ReadableVitaComp vitaComp) {
                CompReadErrorMonitor.onReadUnReleaseWhenFinalize(vitaComp.getCompId());
                // 自动取消读锁
                vitaComp.release();
            }
        });
        return vitaComp;
    }


    /**
     * Refuses blacklisted components and gives up when the delete lock cannot be taken within 2000
     * ms. Only the removal of the local record happens under the write lock; file cleanup and
     * lock-file deletion follow after unlocking. Returns true only when a record was removed.
     */
    public boolean uninstallComp() {
        Logger2.debug(TAG, "uninstall comp: " + compId, new Throwable());
        if (VitaContext.getVitaManager().getBlacklistComps().contains(compId)) {
            // 被hold的组件禁止remove操作
            Logger2.info(TAG, "[Stop Remove] Blacklist component: %s won't do Remove", compId);
            return false;
        }

        boolean tryLockSuccess = tryLockDelete("uninstallComp", 2000);
        if (!tryLockSuccess) {
            Logger2.warn(TAG, "uninstall comp:%s info try lock delete fail", compId);
            VitaContext.getModuleProvider().errorTracker().track(compId, 36);
            return false;
        }
        LocalComponentInfo localCompInfo = localCompInfoManager.removeLocalComp(this.compId);
        unlockDelete("uninstallComp");
        if (localCompInfo != null) {
            vitaFileManager.cleanByCompKey(localCompInfo.uniqueName, localCompInfo.dirName, localCompInfo.version, "deleteCompByBiz");
            deleteVLockFile();
            return true;
        }
        return false;
    }

    /**
     * Clears both this component's lock file and its "-patch" lock file.
     */
    private void deleteVLockFile() {
        File file = new File(VitaContext.getLockFileDir(), compIdMd5 + ".vlock");
        File file2 = new File(VitaContext.getLockFileDir(), compIdMd5 + "-patch.vlock");
        StorageDirs.clear(file, "BS");
        StorageDirs.clear(file2, "BS");
    }

    public void lockRead(String reason) {
        mainThreadWarningCheck(compId);
        vLocker.lockRead(reason);
    }

    public void unlockRead(String reason) {
        vLocker.unlockRead(reason);
    }

    /**
     * Lock order is the shared GC lock in read mode, then this component's write lock. If the
     * second fails the first is released, so a false result leaves nothing held. A true result
     * must be paired with unlockUpdate.
     */
    public boolean tryLockUpdate(String reason) {
        if (compFileSystem.getGCLock().tryLockRead(reason)) {
            boolean lockSuccess = vLocker.tryLockWrite(reason);
            if (lockSuccess) {
                return true;
            } else {
                compFileSystem.getGCLock().unlockRead(reason);
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean tryLockUpdate(String reason, long timeoutMillis) {
        long startMillis = SystemClock.uptimeMillis();
        if (compFileSystem.getGCLock().tryLockRead(reason, timeoutMillis)) {
            // One timeout covers both waits: with 1000 ms given and 300 ms spent on the GC lock,
            // the write lock gets 700 ms.
            timeoutMillis -= (SystemClock.uptimeMillis() - startMillis);
            boolean lockSuccess = vLocker.tryLockWrite(reason, timeoutMillis);
            if (lockSuccess) {
                return true;
            } else {
                compFileSystem.getGCLock().unlockRead(reason);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Takes only the component write lock, not the GC lock; pair it with unlockDelete, not
     * unlockUpdate.
     */
    public boolean tryLockDelete(String reason, long timeoutMillis) {
        return vLocker.tryLockWrite(reason, timeoutMillis);
    }

    public void unlockDelete(String reason) {
        vLocker.unlockWrite(reason);
    }

    /**
     * Blocking form of tryLockUpdate, taking the two locks in the same order.
     */
    public void lockUpdate(String reason) {
        mainThreadWarningCheck(compId);
        compFileSystem.getGCLock().lockRead(reason);
        vLocker.lockWrite(reason);
    }

    public void unlockUpdate(String reason) {
        compFileSystem.getGCLock().unlockRead(reason);
        vLocker.unlockWrite(reason);
    }

    /**
     * Extracts when a backup exists and either no local copy exists or
     * VersionUtils.largerVersion(local version, backup version) holds; returns true only when that
     * extraction succeeds.
     */
    public boolean tryExtractBackup(String compId) {
        IVitaComponent backupCompInfo = VitaContext.getVitaBackup().getBackupComp(compId);
        if (backupCompInfo == null) {
            return false;
        }

        LocalComponentInfo existInfo = VitaContext.getVitaFileManager().getLocalComponent(compId);
        if (existInfo == null || VersionUtils.largerVersion(existInfo.version, backupCompInfo.version())) {
            boolean isSuccess = VitaContext.getVitaManager().decompressCompOnDemand(compId, "manual_sync");
            Logger2.info(TAG, "finish extract backup: %s, result: %s", compId, isSuccess);
            return isSuccess;
        }

        return false;
    }

    /**
     * Holds the update lock, waiting at most 1000 ms, from the move until the new info is
     * registered. Every failure path unlocks before returning false, and the local record changes
     * only after the MD5 check of the moved files passes.
     */
    public boolean patchUpgrade(LocalComponentInfo patchComp, String unzipPatchDir) {
        boolean tryLockWriteSuccess = tryLockUpdate("upgradePatchComp", 1000);
        if (!tryLockWriteSuccess) {
            Logger2.error(TAG, "try lock write failed, stop patch");
            return false;
        }
        String targetCompDir = VitaContext.getComponentDir() + File.separator + patchComp.dirName;
        File targetDirFile = new File(targetCompDir);
        // The target directory is created first so moveFolder has a destination.
        if (!targetDirFile.exists()) {
            targetDirFile.mkdirs();
        }
        boolean renameRes = FileUtils.moveFolder(unzipPatchDir, targetCompDir);
        Logger2.info(TAG, "compId: %s, rename from patch dir result is %s", compId, renameRes);
        if (!renameRes) {
            Logger2.error(TAG, "rename file fail");
            unlockUpdate("upgradePatchComp");
            VitaContext.getErrorReporter().onCompUnexpected("patchRenameFail", patchComp.uniqueName);
            return false;
        }

        // The checker is read from the moved directory, at <component
        // dir>/<dirName>/<compId>.md5checker, the same layout getMd5Checker uses.
        Md5Checker md5Checker = Md5CheckerReader.parseMd5Checker(new File(new File(VitaContext.getVitaFileManager().getComponentDir(), patchComp.dirName), compId + ".md5checker").getAbsolutePath());
        if (md5Checker == null) {
            unlockUpdate("upgradePatchComp");
            Logger2.error(TAG, "md5 checker is null");
            return false;
        }
        Pair<Boolean, String> verifyRes = md5Checker.validateMd5(targetDirFile);

        Logger2.info(TAG, "compId: %s, md5 check result is %s", compId, verifyRes.first);
        if (!verifyRes.first) {
            Logger2.error(TAG, "md5 check exception");
            unlockUpdate("upgradePatchComp");
            Map<String, String> customInfo = Maps.create("errMsg", verifyRes.second).map();
            VitaContext.getErrorReporter().onCompUnexpected("patchMd5CheckFail", patchComp.uniqueName, customInfo);
            return false;
        }
        Logger2.info(TAG, "compId: %s, md5 check result is true", compId);
        boolean upgradeResult = VitaContext.getModuleProvider().localCompInfoManager().addOrUpgradeLocalComp(patchComp);
        unlockUpdate("upgradePatchComp");
        return upgradeResult;
    }

    /**
     * A cache miss parses the checker from the directory of the current local record, whatever
     * version was asked for. Only a non-null result is cached, so a failed parse is retried on the
     * next read.
     */
    private Md5Checker getMd5Checker(String version) {
        Md5Checker targetMd5Checker = md5CheckerMap.get(version);
        if (targetMd5Checker != null) {
            return targetMd5Checker;
        }
        LocalComponentInfo localComponentInfo = VitaContext.getVitaFileManager().getLocalComponent(compId);
        if (localComponentInfo == null) {
            return null;
        }
        File md5CheckerFile = new File(new File(VitaContext.getVitaFileManager().getComponentDir(), localComponentInfo.dirName), compId + ".md5checker");
        targetMd5Checker = Md5CheckerReader.parseMd5Checker(md5CheckerFile.getAbsolutePath());
        if (targetMd5Checker != null) {
            md5CheckerMap.put(version, targetMd5Checker);
        }
        return targetMd5Checker;
    }

    /**
     * Reports reads started on the main thread but does not block them.
     */
    private void mainThreadWarningCheck(String compId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CompReadErrorMonitor.onReadInMainThread(compId);
        }
    }
}
