/*
 * Saves the raw config bytes to a file in a private app directory and records the cv and config
 * version they came from. saveData may take a cross-process file lock and encrypts when asked. It
 * then refuses empty data, or a cv that is invalid or not newer than a stored cv matching this app
 * version. After writing the file it stores a LocalConfigVer as JSON in the provider key-value
 * store. getLocalVersion reads that record back through a map keyed by the raw JSON string, and
 * prefers an in-memory copy once a version change has been flagged.
 */
package com.valdanor.pinduoduo.arch.config.mango.localfile;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.StartupUtil;
import com.valdanor.pinduoduo.arch.config.internal.holder.MangoValueHolder;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.mango.ConfigErrorReporter;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.mango.gray.CvParser;
import com.valdanor.pinduoduo.arch.config.mango.model.LocalConfigVer;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalConfigFile {

    private static final String TAG = "RemoteConfig.LocalConfigFile";

    private static volatile LocalConfigFile instance;
    /**
     * Keyed by the exact JSON string held in the provider, so each distinct record is parsed once
     * and then served from the map; entries are never removed.
     */
    private Map<String, LocalConfigVer> versionMap = new ConcurrentHashMap<>();
    private FileLockHelper fileLock = new FileLockHelper("save_config_lock_file");
    /**
     * In-memory copy of the latest saved version, used only after reportVersionChange marks it
     * changed.
     */
    private MangoValueHolder versionCache = MangoValueHolder.getDefault();

    private final File configDir;
    private final File configFile;

    private LocalConfigFile() {
        this.configDir = Foundation.instance().app().getDir("mango", Context.MODE_PRIVATE);
        this.configFile = new File(configDir, "raw_config_data.json");
    }

    public static LocalConfigFile getInstance() {
        if (instance == null) {
            synchronized (LocalConfigFile.class) {
                if (instance == null) {
                    instance = new LocalConfigFile();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps a parsed record only if isAvailable holds; an unparsable or unavailable record is not
     * cached, so getLocalVersion returns an empty version for it.
     */
    private synchronized void loadLocalVersion() {
        String versionString = ConfigInitializer.getProvider().getString("mango.local_config_version", "");
        if (versionString == null) {
            ConfigInitializer.getProvider().remove("mango.local_config_version");
            return;
        }
        if (versionMap.containsKey(versionString)) {
            return;
        }
        final LocalConfigVer version = GsonUtil.fromJson(versionString, LocalConfigVer.class);
        if (version != null && version.isAvailable()) {
            Logger2.info(TAG, "Init LocalConfigVer: " + version.toString());
            versionMap.put(versionString, version);
        }
    }

    /**
     * On IOException this returns an empty array rather than null.
     */
    public byte[] readData(boolean needDecrypt) {
        byte[] data = null;
        try {
            data = ConfigUtils.readFile(configFile);

            if (needDecrypt) {
                data = ConfigUtils.decryptConfig(data);
            }
        } catch (IOException e) {
            Logger2.warn(TAG, "load local config data fail", e);
            data = new byte[0];
        }
        return data;

    }

    /**
     * The process lock is taken only when multi-process saving is enabled, while releaseLock is
     * called on the return and throw paths below.
     */
    public synchronized void saveData(byte[] localData, boolean needEncrypt, String cv, String config_version) throws IOException {
        //当前支持跨进程写，加锁写文件
        if (ControlCenterHelper.getControlCenter().isMultiProcessSaveEnabled()) {
            Logger2.info(TAG, "saveData support mutil process");
            fileLock.createProcessLock();
        }
        long start = SystemClock.elapsedRealtime();

        // When needEncrypt is false, the input is passed through encryptConfig before the checks
        // below.
        if (!needEncrypt) {
            // 数据需要重新编码
            localData = ConfigUtils.encryptConfig(localData);
        }
        // Empty or null bytes, such as a failed encryption result, are rejected with IOException
        // before anything is written.
        if (localData != null && localData.length > 0) {
            // A stale or invalid cv ends the save quietly: the lock is released and nothing is
            // thrown, so the caller cannot tell the data was skipped.
            if (!isValidCv(cv)) {
                fileLock.releaseLock();
                Logger2.info(TAG, "[saveData] Cv is not valid");
                return;
            }
            // 删除残留的临时文件
            if (ControlCenterHelper.getControlCenter().isDeleteTempFileEnabled()) {
                Logger2.info(TAG, "delete useless temp file result: "
                        + ConfigUtils.checkFileInDirectory(configDir.getAbsolutePath(), configFile .getName() + ".temp-"));
            }
            // 写文件
            ConfigUtils.safelyWriteToFile(localData,
                    configDir.getAbsolutePath(), configFile.getName());
        } else {
            Logger2.info(TAG, "saveData encrypted empty isSuccess: " + fileLock.releaseLock());
            throw new IOException("[saveData] Not allowed to write empty config to local file");
        }

        // The version record is written only after the file, so a failure here leaves the new data
        // on disk beside the old record and then throws.
        if (upgradeVersion(cv, config_version)) {
            Logger2.info(TAG, "save localFile success");
            StartupUtil.logStartupCost("save_to_local_file_version",
                    start);
        } else {
            ConfigInitializer.getProvider().putBoolean("save_config_file_process_lock_flag", false);
            fileLock.releaseLock();
            throw new IOException("[saveData] Fail to upgrade localVersion");
        }
        ConfigInitializer.getProvider().putBoolean("save_config_file_process_lock_flag", false);
        Logger2.info(TAG, "saveData isSuccess: " + fileLock.releaseLock());
    }

    public boolean hasLocalData() {
        return configFile != null && configFile.exists() && configFile.length() != 0;
    }

    /**
     * Example: the stored cv matches this app version with suffix 00000005, and the incoming cv
     * has the same version with suffix 00000004. isNewerThan is false, so the save is skipped. If
     * the stored cv fails the app-version check, any valid incoming cv is accepted.
     */
    private boolean isValidCv(String cv) {
        CvParser parser = new CvParser(cv);
        if (!parser.isValid()) {
            return false;
        }

        //本地已有匹配当前app版本的cv时，只有拿到的CV更新才执行更新操作
        String storedCv = getLocalVersion().cv;
        if (!TextUtils.isEmpty(storedCv) && CvParser.isValidForApp(storedCv, true)) {
            return parser.isNewerThan(new CvParser(storedCv));
        } else {
            return true;
        }
    }

    public LocalConfigVer getLocalVersion() {
        //缓存中的版本有变化时优先使用缓存
        if (versionCache.isChanged()) {
            LocalConfigVer ver = versionCache.getValue();

            if (ver != null && ver.isAvailable()) {
                Logger2.info(TAG, "config use cache version: %s", ver);

                return ver;
            }
        }

        final String value = ConfigInitializer.getProvider().getString("mango.local_config_version", null);
        if (value == null) {
            return LocalConfigVer.empty();
        }

        if (!versionMap.containsKey(value)) {
            // 未加载过的版本, 重新加载
            loadLocalVersion();
        }

        LocalConfigVer ver = versionMap.get(value);
        return ver == null ? LocalConfigVer.empty() : ver;
    }

    private synchronized boolean upgradeVersion(String cv, String config_version) {
        boolean res = false;
        LocalConfigVer ver = new LocalConfigVer(cv, config_version);
        // An unavailable version is neither stored nor reported, so res stays false and saveData
        // throws.
        if (ver.isAvailable()) {
            res = ConfigInitializer.getProvider().putString("mango.local_config_version", GsonUtil.toJson(ver));

            reportVersionChange(ver);

            Logger2.info(TAG, "local version updated to %s", ver.toString());
        }

        return res;
    }

    private void reportVersionChange(LocalConfigVer newVersion) {

        // Once the cache is flagged, later saves only refresh it and neither compare nor report.
        if (versionCache.isChanged()) {
            versionCache.setValue(newVersion);
        } else {

            // Runs after putString has stored the new record, so this reads back that record. A
            // mismatch flags the cache and reports a configVerError with both versions.
            LocalConfigVer oldVersion = getLocalVersion();
            if (oldVersion.equals(newVersion)) {
                return;
            }
            versionCache.setChanged(true);
            versionCache.setValue(newVersion);
            ConfigErrorReporter.reportVersionSaveError("configVerError",
                    newVersion.toString(),
                    oldVersion.toString());
        }
    }
}
