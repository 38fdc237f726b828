/*
 * Manages the on-disk xlog store through a lazily created singleton. init creates the app's
 * files/xlog directory, posts a background pass that deletes logs past the retention window, opens
 * PLog there with a per-process file prefix, and then configures the uploader with hosts and user
 * identity. Only the first init call does any work. Pruning reads a file's date from the eight
 * characters before ".xlog", while getLogFilePaths matches the date anywhere in the name.
 */
package com.valdanor.melnodex.logger;

import com.melnodex.tuanzhang.network.host.TestHostConfig;
import android.app.PddActivityThread;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.melnodex.tuanzhang.app.PddApp;
import com.tencent.mars.xlog.PLog;
import com.tencent.mars.xlog.Xlog;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.appcontext.AppContext;
import com.valdanor.pinduoduo.basekit.util.TimeUtil;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.xlog.LogUploadTarget;
import com.valdanor.pinduoduo.xlog.UploadContext;
import com.valdanor.pinduoduo.xlog.XlogHostManager;
import com.valdanor.pinduoduo.xlog.XlogUploader;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class XlogManager {

    /**
     * volatile is needed for the double-checked locking in getInstance, so no thread can see a
     * partly built instance.
     */
    private static volatile XlogManager instance = null;

    /**
     * Set to true before any setup step in init, so a first call that fails part-way is never
     * retried by later calls.
     */
    private boolean initialized = false;

    public static XlogManager getInstance() {
        // The first check skips the lock once the instance exists; the second check inside the
        // lock stops two racing threads from both creating one.
        if (instance == null) {
            synchronized (XlogManager.class) {
                if (instance == null) {
                    instance = new XlogManager();
                }
            }
        }
        return instance;
    }

    private static File getXlogDirectory(Context context) {
        return new File(context.getFilesDir(), "xlog");
    }

    public void init(Context context) {
        if (initialized) {
            return;
        }
        // UnsatisfiedLinkError, raised when the native library cannot load, is an Error rather
        // than an Exception and so needs its own catch; either failure is only written to logcat.
        try {
            initialized = true;
            File xlogDirectory = getXlogDirectory(context);
            if (!xlogDirectory.exists()) {
                xlogDirectory.mkdirs();
            }
            String directory = xlogDirectory.getAbsolutePath();
            // Pruning is only posted to a thread pool here, so it can run before, during or after
            // the log is opened below.
            clearOldLogs(directory);
            openXlog(context, directory);
        } catch (UnsatisfiedLinkError e) {
            Log.e("XlogManager", Log.getStackTraceString(e));
        } catch (Exception e) {
            Log.e("XlogManager", Log.getStackTraceString(e));
        }
        // This sits outside the try, so the uploader is set up even when opening the log failed;
        // it is given the application context rather than the context argument.
        initUploader(AppContext.getApplication());
    }

    /**
     * Returns the eight characters just before ".xlog"; for a name 18 characters long,
     * substring(5, 13) takes them. A name shorter than 13 cannot hold eight characters plus the
     * 5-character suffix, so it yields null.
     */
    private String extractDateFromFileName(File f) {
        if (f == null || !f.exists() || !f.isFile()) {
            return null;
        }
        String fileName = f.getName();
        if (TextUtils.isEmpty(fileName) || !fileName.endsWith(".xlog")) {
            return null;
        }
        int fileNameLength = fileName.length();
        if (fileNameLength < 13) {
            return null;
        }
        return fileName.substring(fileNameLength - 13, fileNameLength - 5);
    }

    private void clearOldLogs(final String dirPath) {
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.HX, "XlogManager#clearXlog", new Runnable() {
            @Override
            public void run() {
                File targetDir = new File(dirPath);
                if (!targetDir.exists()) {
                    return;
                }
                File[] files = targetDir.listFiles();
                if (files == null || files.length == 0) {
                    return;
                }
                // yyyyMMdd strings of equal length sort lexically in date order, so the String
                // compareTo below works as a date comparison; Locale.US keeps the digits ASCII.
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
                Calendar calendar = Calendar.getInstance();
                // 保留最近6天的日志
                calendar.add(Calendar.DAY_OF_YEAR, -6);
                // 日期不晚于该日期的日志将被删除
                String constraintDate = dateFormat.format(calendar.getTime());
                for (File file : files) {
                    // A name that gives no date (null) is never deleted, whatever its age.
                    String date = extractDateFromFileName(file);
                    // 带日期且在保存时限外的日志
                    if (!TextUtils.isEmpty(date) && (TextUtils.isEmpty(constraintDate) || constraintDate.compareTo(date) >= 0)) {
                        SensitiveApiGuard.deleteFile(file);
                    }
                }
            }
        });
    }

    private void openXlog(Context context, String directory) {
        Xlog.setLoadSoInterface(new Xlog.LoadSoInterface() {
            @Override
            public void loadSo(String libName) {
                System.loadLibrary(libName);
            }
        });
        String processName = PddActivityThread.currentProcessName();
        boolean debug = PddApp.getInstance().isDebug();
        // Debug builds pass printFlag 1 and mode 0, other builds pass 0 and 2; both values go
        // unchanged to PLog.
        int printFlag = debug ? 1 : 0;
        int mode = debug ? 0 : 2;
        String prefix;
        // The prefix comes from the process name: "pkg" gives "main", and "pkg:remote" gives
        // "tz_remote", taking everything after the first colon.
        if (!processName.contains(":")) {
            prefix = "main";
        } else {
            prefix = "tz_" + processName.substring(processName.indexOf(":") + 1);
        }
        Logger2.info("XlogManager", "openXlog. file name = " + prefix);
        PLog.initWithDefaultPublicKey(context, processName, debug, mode, printFlag, directory, prefix, debug);
    }

    /**
     * @param date 日期，其中的"-"会被去掉
     * @return 文件名包含该日期的xlog文件路径列表
     */
    public List<String> getLogFilePaths(String date) {
        if (TextUtils.isEmpty(date)) {
            return new ArrayList<>(0);
        }
        // Removing dashes turns a date written as YYYY-MM-DD into YYYYMMDD, the form that appears
        // in file names.
        date = date.replaceAll("-", "");
        // Resolves the same files/xlog directory that init writes to, using the PddApp context.
        File directory = getXlogDirectory(PddApp.getInstance().getContext());
        if (!directory.exists()) {
            return new ArrayList<>(0);
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return new ArrayList<>(0);
        }
        List<String> logFileList = new LinkedList<>();
        for (File file : files) {
            // Empty files are skipped, so a log that exists but holds no bytes is not returned.
            if (!file.exists() || !file.isFile() || file.length() == 0) {
                continue;
            }
            String fileName = file.getName();
            if (TextUtils.isEmpty(fileName)) {
                continue;
            }
            // The date may appear anywhere in the name here, unlike pruning, which reads it only
            // from the fixed position before the suffix.
            if (fileName.contains(date) && fileName.endsWith(".xlog")) {
                logFileList.add(file.getAbsolutePath());
            }
        }
        return logFileList;
    }

    private static void initUploader(Context context) {
        // Hosts are looked up each time these methods are called rather than fixed when the
        // uploader is built.
        LogUploadTarget uploadTarget = new LogUploadTarget() {
            @Override
            public String getReportHost() {
                // In the test environment both the target name and the path are the test host (the
                // setting tz.test.host, as for TestHostConfig), and XlogHostManager is not consulted.
                if (PddApp.getInstance().isTestEnv()) {
                    return TestHostConfig.host("apm.testenv.example");
                }
                return XlogHostManager.getInstance().getReportHost();
            }

            @Override
            public String getUploadHost() {
                if (PddApp.getInstance().isTestEnv()) {
                    return TestHostConfig.host("file.testenv.example");
                }
                return XlogHostManager.getInstance().getUploadHost();
            }
        };
        UploadContext logContext = new UploadContext() {
            @Override
            public long getTimestamp() {
                return TimeUtil.currentServerTime();
            }

            @Override
            public Pair<String, String> getAuthHeader() {
                // The access token is read from PddApp on each call, so the token current at that
                // moment is sent.
                return new Pair<>("AccessToken", PddApp.getInstance().getAccessToken());
            }

            @Override
            public String getMallId() {
                return "";
            }

            @Override
            public String getPddId() {
                String pddid = PddApp.getInstance().getPddId();
                Logger2.info("XlogManager", "init xlog. getcurrent pddid = " + pddid);
                return pddid;
            }

            @Override
            public String getUid() {
                String uid = PddApp.getInstance().getUserId();
                Logger2.info("XlogManager", "init xlog. getcurrent uid = " + uid);
                return uid;
            }

            @Override
            public String toProcessLabel(String rawProcessName) {
                Logger2.info("XlogManager", "getPrefixFromProcess.process name = " + rawProcessName);
                // Any name other than "main" maps to "tz_titan", whatever the actual process name
                // is.
                if ("main".equals(rawProcessName)) {
                    return "main";
                }
                return "tz_titan";
            }

            @Override
            public boolean isWifi() {
                // Returns true unconditionally, without consulting the network state.
                return true;
            }
        };
        // start() is called last, after the directory, app version and helper are all set; the
        // directory matches the one init opened.
        XlogUploader.createUploadBuilder(context, 93, uploadTarget)
                .setFileDir(getXlogDirectory(context).getAbsolutePath())
                .setAppVersion(PddApp.getInstance().getAppVersion())
                .setHelper(logContext)
                .start();
    }
}
