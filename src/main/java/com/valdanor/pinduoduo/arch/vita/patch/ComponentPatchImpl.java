/*
 * Builds a new version of one component in a per-component staging directory, either by applying a
 * downloaded diff to the installed files or by extracting a copy bundled in the app assets, then
 * hands that directory to the component manager's patchUpgrade. Both entry points are synchronized
 * on the instance and also take a write lock on a lock file named from the component id's MD5,
 * waiting up to 10000 ms. Each return after the lock is taken unlocks before calling the listener.
 * The staging directory is emptied first by moving any leftover into trash, and after a successful
 * upgrade it is moved to trash the same way, with the trash cleaned asynchronously.
 */
package com.valdanor.pinduoduo.arch.vita.patch;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.backup.VitaBackupListener;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.module.VersionControl;
import com.valdanor.pinduoduo.arch.vita.utils.Maps;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;
import com.valdanor.pinduoduo.vita.patch.c.Md5Util;
import com.valdanor.pinduoduo.vita.patch.inner.PatchApplier;

import java.io.File;
import java.io.IOException;

public class ComponentPatchImpl implements ComponentPatch {

    private static final String TAG = "Vita.ComponentPatch";

    private final String compId;
    private final String compIdMd5;

    /**
     * Shared parent of all staging directories; this component stages into patchDir/compId.
     */
    private final File patchDir;
    /**
     * Write lock used by both entry points; its file is "<md5 of compId>-patch.vlock" under the
     * Vita lock directory.
     */
    private final VLock vLocker;

    private final File trashDir;

    private final PatchApplier patcher;

    /**
     * These messages become the exception text passed to onPatchFail.
     */
    public static final String REMOTE_DIR_NAME_EMPTY = "remote dirName is empty";
    public static final String INVALID_DIFF_TYPE = "invalid diff type";
    public static final String DIFF_FILE_NOT_EXIST = "diff file not exist";
    public static final String PATCH_UPGRADE_FAIL = "patch upgrade fail";

    /**
     * Returned as the local version when no local record exists, so a first install compares the
     * remote version against 0.0.0.
     */
    private static final String EMPTY_VERSION = "0.0.0";

    /**
     * Asset subdirectory that validAssetFile lists and that prefixes the path handed to the
     * extractor.
     */
    private static final String COMPONENT_ASSET_DIR = "component";

    private static final String BROTLI_ZIP_FILE_SUFFIX = ".br";

    private static final String SEVEN_ZIP_FILE_SUFFIX = ".7z";

    private static final String ZIP_FILE_SUFFIX = ".zip";

    public ComponentPatchImpl(String compId, File patchDir) {
        this.compId = compId;
        this.compIdMd5 = Md5Util.md5OfString(compId);
        this.patchDir = patchDir;
        this.vLocker = VLock.get(new File(VitaContext.getLockFileDir(), compIdMd5 + "-patch.vlock"));
        this.trashDir = VitaContext.getVitaFileManager().getTrashDir();
        this.patcher = new PatchApplier(VitaContext.getVitaCipher());
    }

    @Override
    public synchronized boolean upgradeComponent(String diffFilePath, RemoteComponentInfo remoteCompInfo, Listener listener) {
        // If the lock cannot be taken within 10000 ms the method returns false without calling the
        // listener.
        if (!vLocker.tryLockWrite("patchComponent", 10000L)) {
            Logger2.error(TAG, "lock fail when patch, stop patch");
            return false;
        }

        File diffFile = new File(diffFilePath);
        // A missing or zero-length diff fails before any directory is touched.
        if (!diffFile.exists() || diffFile.length() <= 0) {
            vLocker.unlockWrite("patchComponent");
            listener.onPatchFail(new Exception(DIFF_FILE_NOT_EXIST));
            return false;
        }

        String remoteDirName = remoteCompInfo.dirName;
        if (TextUtils.isEmpty(remoteDirName)) {
            Logger2.error(TAG, "[Stop Patch] dirName shouldn't be null.");
            vLocker.unlockWrite("patchComponent");
            listener.onPatchFail(new Exception(REMOTE_DIR_NAME_EMPTY));
            return false;
        }

        LocalComponentInfo remoteLocalInfo = RemoteComponentInfo.toLocalComponentInfo(remoteCompInfo);
        // When the remote version does not rank above the local one this returns true and calls no
        // listener method, treating the patch as nothing to do.
        if (!isVerUpgradable(remoteLocalInfo)) {
            Logger2.info(TAG, "local version is larger, stop patch");
            vLocker.unlockWrite("patchComponent");
            return true;
        }

        String compAbsDir;
        // The diff is applied against the installed directory when a local record exists;
        // otherwise against remoteDirName under the component dir, e.g. component dir /c and
        // dirName "abc" give /c/abc.
        LocalComponentInfo compInfo = VitaContext.getModuleProvider().localCompInfoManager().getLocalComp(compId);
        if (compInfo != null) {
            // update
            compAbsDir = getLocalComponentAbsPath(compInfo.dirName);
        } else {
            // 首次安装
            compAbsDir = VitaContext.getComponentDir().getAbsolutePath() + File.separator + remoteDirName;
        }

        // Staging path, e.g. patchDir /f/patch and compId "foo" give /f/patch/foo.
        String patchTargetDir = patchDir + File.separator + compId;
        ensureEmpty(patchTargetDir);

        // The listener receives the applier here, before the diff type is checked below.
        listener.onPatchStart(patcher);

        String diffType = remoteCompInfo.diffType;
        if (TextUtils.isEmpty(diffType)) {
            Logger2.error(TAG, "diff type is empty");
            vLocker.unlockWrite("patchComponent");
            listener.onPatchFail(new Exception(INVALID_DIFF_TYPE));
            return false;
        }
        try {
            // The diff type picks the applier: "br" uses Brotli, "7z" uses seven-zip, and any
            // other non-empty value uses zip; each also gets the remote security level and key.
            if ("br".equals(diffType)) {
                patcher.applyBrPatch(compAbsDir, diffFilePath, patchTargetDir,
                        remoteCompInfo.securityLevel, remoteCompInfo.securityKey);
            } else if ("7z".equals(diffType)) {
                patcher.apply7zPatch(compAbsDir, diffFilePath, patchTargetDir,
                        remoteCompInfo.securityLevel, remoteCompInfo.securityKey);
            } else { // default: "zip"
                patcher.applyZipPatch(compAbsDir, diffFilePath, patchTargetDir,
                        remoteCompInfo.securityLevel, remoteCompInfo.securityKey);
            }
            listener.onPatchToExtraDirSucc();
        } catch (Throwable t) {
            Logger2.warn(TAG, "patch exception", t);
            vLocker.unlockWrite("patchComponent");
            listener.onPatchFail(new RuntimeException(t));
            return false;
        }

        // The remote info, converted to its local form, is recorded as the new version only if
        // patchUpgrade accepts the staged directory.
        if (!VitaContext.getModuleProvider().compFileSystem().getComponentManager(compId)
                .patchUpgrade(remoteLocalInfo, patchTargetDir)) {
            vLocker.unlockWrite("patchComponent");
            listener.onPatchFail(new Exception(PATCH_UPGRADE_FAIL));
            return false;
        }

        // The lock is released before the success callback and before the staging directory is
        // moved to trash.
        vLocker.unlockWrite("patchComponent");
        listener.onPatchUpgradeSucc();

        cleanTempPatchFile(patchTargetDir);

        return true;
    }

    @Override
    public synchronized boolean decompressAssetsComp(LocalComponentInfo compInfo, VitaBackupListener listener) {
        // Same 10000 ms write lock, under the tag "decompressAssetsComp"; failing to get it
        // returns false with no listener call.
        if (!vLocker.tryLockWrite("decompressAssetsComp", 10000L)) {
            Logger2.error(TAG, "lock fail, stop decompress");
            return false;
        }

        VersionControl versionControl = VitaContext.getModuleProvider().versionControl();
        String backupCompVer = VitaContext.getVitaBackup().getBackupCompVersion(compId);
        // A backup version that is null or rejected by version control is sent to the error
        // tracker, and the method returns false without calling the listener.
        if (backupCompVer == null || !versionControl.isValid(compId, backupCompVer)) {
            Logger2.error(TAG,"backup comp version is not valid, compId: %s, version: %s", compId, backupCompVer);
            VitaContext.getModuleProvider().errorTracker().track(compId, 34, "backup comp version invalid",
                    Maps.create("compVer",backupCompVer).map());
            vLocker.unlockWrite("decompressAssetsComp");
            return false;
        }

        // If the bundled backup is not newer than the local copy, the method returns true without
        // extracting anything.
        if (!VitaContext.getVitaBackup().isBackupNewerThanLocal(compId)) {
            Logger2.info(TAG,"local ver is newer than backup ver\uff0c compId: %s", compId);
            vLocker.unlockWrite("decompressAssetsComp");
            return true;
        }

        String patchTargetDir = patchDir.getAbsolutePath() + File.separator + compId;
        Logger2.info(TAG, "extractAssetCompToFile targetDir: %s", patchTargetDir);
        ensureEmpty(patchTargetDir);

        // EMPTY throws from extract, so when no matching asset is found the catch below reports
        // "empty extractor" through onFail.
        Extractor extractor = Extractor.EMPTY;
        listener.onStart();

        // Stays blank for the plain-folder case, so the extract path is just component/<compId>.
        String extractFileType = "";
        try {
            // brotli > 7z > zip > folder
            if (validAssetFile(compId + BROTLI_ZIP_FILE_SUFFIX)) {
                extractor = Extractor.brotliExtractor;
                extractFileType = BROTLI_ZIP_FILE_SUFFIX;
            } else if (validAssetFile(compId + SEVEN_ZIP_FILE_SUFFIX)) {
                extractor = Extractor.sevenZExtractor;
                extractFileType = SEVEN_ZIP_FILE_SUFFIX;
            } else if (validAssetFile(compId + ZIP_FILE_SUFFIX)) {
                extractor = Extractor.zipExtractor;
                extractFileType = ZIP_FILE_SUFFIX;
            } else if (validAssetFile(compId)) {
                extractor = Extractor.flatExtractor;

                Logger2.info(TAG, "flat assets comp:%s", compId);
            }

            long aftLoadBackupTime = SystemClock.uptimeMillis();
            Logger2.info(TAG, "extractAssetCompToFile compKey: %s", compId);

            // For compId "foo" with a Brotli asset this passes component/foo.br.
            extractor.extract(COMPONENT_ASSET_DIR + File.separator + compId + extractFileType, patchTargetDir);

            long aftCompress = SystemClock.uptimeMillis() - aftLoadBackupTime;
            Logger2.info(TAG, "extractAssetCompToFile finish compKey: %s, cost: %s", compId, aftCompress);
        } catch (Exception e) {
            Logger2.error(TAG, "decompressAssetsToPatchDir err:%s", e.getMessage());
            vLocker.unlockWrite("decompressAssetsComp");
            listener.onFail(e.getMessage());
            return false;
        }

        // The caller's compInfo, not the backup version string, is the version info recorded on
        // upgrade.
        boolean upgrade = VitaContext.getModuleProvider().compFileSystem().getComponentManager(compId)
                .patchUpgrade(compInfo, patchTargetDir);
        Logger2.info(TAG, "compId: %s, decompress assets upgrade result is %s", compId, upgrade);

        if (!upgrade) {
            vLocker.unlockWrite("decompressAssetsComp");
            listener.onFail("decompress upgrade fail");
            return false;
        }

        vLocker.unlockWrite("decompressAssetsComp");
        listener.onSuccess();

        cleanTempPatchFile(patchTargetDir);

        return true;
    }


    /**
     * 远程版本是否大于本地版本
     * @param remoteCompInfo 本地处理patch时所依托的远端信息
     */
    private boolean isVerUpgradable(LocalComponentInfo remoteCompInfo) {
        // A null info yields false, which makes upgradeComponent return true without patching.
        if (remoteCompInfo == null) {
            return false;
        }

        String localVersion = getLocalCompVer();

        Logger2.info(TAG, "compId: %s, version to be set is %s, local version is %s ", compId, remoteCompInfo.version, localVersion);
        // The comparison is delegated to VersionUtils, with the remote version as the left
        // argument.
        return VersionUtils.leftLargerRightVersion(remoteCompInfo.version, localVersion);
    }

    private String getLocalComponentAbsPath(String dirName) {
        // A blank dirName yields null instead of a path.
        if (TextUtils.isEmpty(dirName)) {
            Logger2.warn(TAG, "getLocalComponentAbsPath dir is empty");
            return null;
        }

        return VitaContext.getComponentDir().getAbsolutePath() + File.separator + dirName;
    }

    private String getLocalCompVer() {
        LocalComponentInfo compInfo = VitaContext.getModuleProvider().localCompInfoManager().getLocalComp(compId);
        if (compInfo == null) {
            return EMPTY_VERSION;
        }
        return compInfo.version;
    }

    /**
     * Lists the component asset directory on every call and looks for an exact name match; a null
     * listing or an IOException counts as absent.
     */
    private boolean validAssetFile(String targetFile) {
        Context context = PddActivityThread.currentApplication().getApplicationContext();
        try {
            String[] fileList = context.getAssets().list(COMPONENT_ASSET_DIR);

            if (fileList == null) {
                return false;
            }

            for (String asset : fileList) {
                if (asset.equals(targetFile)) {
                    return true;
                }
            }
        } catch (IOException e) {
            Logger2.error(TAG, "fail to verify asset file when decompress Assets component: ", e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * 在patch之前，需要保证目标文件夹内，什么都没有(os可能的异常)
     *
     * @param dirPath 组件目标文件夹
     */
    private void ensureEmpty(String dirPath) {
        File patchTargetDir = new File(dirPath);
        // A missing directory needs no action.
        if (!patchTargetDir.exists()) {
            // 这个时候，是期望的
            return;
        }
        VitaContext.getErrorReporter().onCompUnexpected("patchDirNotEmpty", compId);
        // 1、这里肯定是出错了；所以清理即可
        // 2、我们使用trash进行管理，异步清理
        // 3、为了避免相同名称的文件夹，影响patch结果；需要保证每次rename的trash文件夹名称是唯一的，默认沿用目标文件夹名称+当前时长
        File trashDir = VitaContext.getVitaFileManager().getTrashDir();
        // The rename result is only logged, so a failed rename leaves the old directory where it
        // was.
        boolean result = patchTargetDir
                .renameTo(new File(trashDir, patchTargetDir.getName() + "_" + System.currentTimeMillis()));

        Logger2.info(TAG, "patchDir is not empty before patch, path is %s, patch file rename to trash %s",
                dirPath, result);

        VitaContext.getVitaFileManager().cleanTrashAsync();
    }

    /**
     * 清理patchDir里面的临时文件
     *
     * @param patchTargetDir patch过程中使用的目标目录
     */
    private void cleanTempPatchFile(String patchTargetDir) {
        Logger2.info(TAG, "cleanTempPatchFile");
        // A null path and a missing directory are both no-ops.
        if (patchTargetDir == null) {
            return;
        }

        File patchTargetDirFile = new File(patchTargetDir);
        if (!patchTargetDirFile.exists()) {
            return;
        }

        File trashDir = VitaContext.getVitaFileManager().getTrashDir();
        boolean result = patchTargetDirFile
                .renameTo(new File(trashDir, patchTargetDirFile.getName() + "_" + System.currentTimeMillis()));

        Logger2.info(TAG, "patch file rename to trash %s", result);
        VitaContext.getVitaFileManager().cleanTrashAsync();
    }
}
