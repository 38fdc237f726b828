/*
 * Collects static helpers for the download component: process detection, naming downloaded files
 * from their URL, MD5 hashing, copying files with verification, resolving the default save
 * directory and flattening headers. The save directory depends on the process: getDefaultSavePath
 * builds a per-process subfolder from getProcessSuffix, which relies on getCurrentProcessName, and
 * caches the result, and ensureDefaultDirectory works on that cached value. copyFile verifies a
 * copy either by length or through getFileMd5, whose hex text comes from bytesToHex. Two feature
 * flags pick the URL name parser and report whether top-of-queue is on; small factories hand out
 * listener and executor objects.
 */
package com.valdanor.basiccomponent.download;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.valdanor.basiccomponent.download.listener.DownloadTaskCallback;
import com.valdanor.basiccomponent.download.listener.DownloadTaskListener;
import com.valdanor.basiccomponent.download.listener.DownloadTaskObserver;
import com.valdanor.basiccomponent.download.listener.ListenerBunch;
import com.valdanor.basiccomponent.storage.TaskConfig;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.CustomReportParams;
import com.valdanor.pinduoduo.executor.TaskExecutor;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import downloader.DownloadTask;
import downloader.TaskStatusHelper;
import downloader.core.IrisLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import xmg.mobilebase.privacy.SensitiveApiGuard;

public class IrisUtils {

    private final static Gson gson = new Gson();
    /**
     * Used only by matchFileName, on the path taken when the filename flag is off; group 1 is the
     * part it returns.
     */
    private final static Pattern URL_FILE_PATTERN = Pattern.compile(".*\\\\|/([^\\\\|/|?]*)\\??");
    /**
     * Cache filled by getDefaultSavePath; it stays empty, and is recomputed on the next call,
     * until a context with a files directory is available.
     */
    private volatile static String defaultSavePath = "";

    public static Gson getGson() {
        return gson;
    }

    /**
     * Android names the main process after the package, so equal names mean main; returns false
     * when DownloadManager has no context yet, or when the lookup fails and yields an empty name.
     */
    public static boolean isMainProcess() {
        Context context = DownloadManager.getContext();
        if (context != null) {
            String currentProcessName = getCurrentProcessName(context);
            return TextUtils.equals(currentProcessName, context.getPackageName());
        } else {
            IrisLog.info("Iris.Utils", "isMainProcess: Context is null, IrisDownloadService not initialed.");
        }
        return false;
    }

    /**
     * 获取当前进程的进程后缀
     *
     * @param context Context
     * @return 返回后缀,如main,downloadService...
     */
    public static String getProcessSuffix(Context context) {
        String currentProcessName = getCurrentProcessName(context);
        String packageName = context.getPackageName();
        if (TextUtils.equals(packageName, currentProcessName)) {
            return "main";
        }
        // A process named package:name yields name in lower case, e.g. ":downloadService" gives
        // "downloadservice". An empty process name passes through unchanged as an empty suffix,
        // which getDefaultSavePath treats like main.
        return currentProcessName.replace(packageName + ":", "").toLowerCase();
    }

    /**
     * Finds this process by matching its pid among the running app processes; returns an empty
     * string if none matches or the lookup throws.
     */
    private static String getCurrentProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) SensitiveApiGuard
                .getSystemService(context, Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : SensitiveApiGuard
                .getRunningAppProcesses(activityManager)) {
                if (appProcessInfo.pid == pid) {
                    IrisLog.info("Iris.Utils", "ProcessId:" + appProcessInfo.processName);
                    return appProcessInfo.processName;
                }
            }
        } catch (Exception e) {
            IrisLog.info("Iris.Utils", "getCurrentProcessName: " + e.getMessage());
        }
        return "";
    }

    public static String generateFileName(String url) {
        // The name is always a fresh random UUID with dashes removed (32 hex characters); only the
        // extension comes from the URL, so repeated downloads of one URL get distinct names.
        String uuid = UUID.randomUUID().toString();
        String fileName = uuid.replaceAll("-", "");
        String tmpFileSuffix = "";
        // With the flag on, the extension is the text after the last dot of the final path
        // segment: path "/res/app.tar.gz" gives "gz". With it off, the match must contain exactly
        // one dot, so "app.tar.gz" gives no extension while "cat.png" gives "png".
        if (AbTestManager.getInstance().isFlowControl("ab_iris_filename_from_url_6390", false)) {
            String nameFromUrl = getNameFromUrl(url);
            if (nameFromUrl != null) {
                if (nameFromUrl.contains(".")) {
                    String[] strings = nameFromUrl.split("\\.");
                    if (strings.length >= 2) {
                        String last = strings[strings.length - 1];
                        // A candidate extension containing a file separator is dropped, so the
                        // name cannot point into another directory.
                        if (!last.contains(File.separator)) {
                            tmpFileSuffix = last;
                        }
                    }
                }
            }
        } else {
            String matcherStr = matchFileName(url);
            if (matcherStr != null) {
                if (matcherStr.contains(".")) {
                    String[] split = matcherStr.split("\\.");
                    if (split.length == 2) {
                        tmpFileSuffix = split[1];
                    }
                }
            }
        }

        // With no extension found, the bare 32-character name is returned.
        if (!TextUtils.isEmpty(tmpFileSuffix)) {
            fileName = fileName + "." + tmpFileSuffix;
        }
        return fileName;
    }

    private static String matchFileName(String url) {
        Matcher matcher = URL_FILE_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Parses with OkHttp, so a malformed or non-http(s) URL makes HttpUrl.get throw and the method
     * return null. Path "/img/cat.png" splits into "", "img", "cat.png" and yields "cat.png"; path
     * "/" splits into an empty array and yields null.
     */
    public static String getNameFromUrl(String url) {
        try {
            HttpUrl parse = HttpUrl.get(url);
            String path = parse.url().getPath();
            if (!TextUtils.isEmpty(path)) {
                String[] split = path.split("/");
                if (split.length > 1) {
                    return split[split.length - 1];
                }
            }
        } catch (Exception e) {
            IrisLog.error("Iris.Utils", "getNameFromUrl error, url:" + url + " e:" + e.getMessage());
        }
        return null;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * 获取文件的Md5
     *
     * @param file 需要获取Md5的文件
     * @return 如果返回空，说明获取失败
     */
    public static String getFileMd5(File file) {
        String ret = "";
        // Empty and missing files return the empty string, the same value as a hashing failure.
        if (file == null || !file.exists() || file.length() == 0) {
            IrisLog.info("Iris.Utils", "file is null or not exists or file length === 0. return empty stream.");
            return ret;
        }

        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads 1 KB at a time until read returns -1; a zero-length read is skipped and the
            // loop retests len.
            while (len != -1) {
                len = in.read(buffer);
                if (len <= 0) {
                    continue;
                }
                digest.update(buffer, 0, len);
            }
            byte[] bytes = digest.digest();
            ret = bytesToHex(bytes);
        } catch (Exception e) {
            // failure is signalled by the empty result
            ret = "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    IrisLog.error("Iris.Utils", "file to md5 failed", e);
                }
            }
        }
        return ret;
    }

    private static String bytesToHex(byte[] md5Bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte md5Byte : md5Bytes) {
            int bt = md5Byte & 0xFF;
            // Adding 256 forces three hex digits and substring(1) drops the leading 1 while
            // keeping a leading zero: byte 0x0a gives 266, "10a", then "0a". A 16-byte MD5 thus
            // becomes 32 characters.
            hex.append(Integer.toString(bt + 256, 16).substring(1));
        }
        return hex.toString().toLowerCase(Locale.getDefault());
    }

    // 1: pending, 2: running, 4: paused, 8: successful
    public static int getTaskStatusCode(DownloadTask task) {
        // Any status other than the three listed falls through to pending (1); the four codes are
        // distinct bits.
        TaskStatusHelper.TaskStatus status = TaskStatusHelper.getStatus(task);
        switch (status) {
            case COMPLETED: {
                return 8;
            }
            case PAUSED: {
                return 4;
            }
            case RUNNING: {
                return 2;
            }
        }

        return 1;
    }

    /**
     * 获取Iris默认文件存放地址
     *
     * @return filePath
     */
    public synchronized static String getDefaultSavePath() {
        // Returns the cached path once set. Otherwise builds the files directory plus "iris", with
        // a subfolder for a non-main process: suffix "downloadservice" gives
        // files/iris/downloadservice. With no context or no files directory nothing is cached and
        // the current empty value is returned.
        if (!TextUtils.isEmpty(defaultSavePath)) {
            return defaultSavePath;
        }
        Context appContext = DownloadManager.getContext();
        if (appContext != null) {
            File file = appContext.getFilesDir();
            if (file != null) {
                String filesDir = file.getAbsolutePath() + File.separator + "iris";
                String processSuffix = IrisUtils.getProcessSuffix(appContext);
                if (TextUtils.isEmpty(processSuffix) || TextUtils.equals("main", processSuffix)) {
                    defaultSavePath = filesDir;
                } else {
                    defaultSavePath = filesDir + File.separator + processSuffix;
                }

                IrisLog.info("Iris.Utils", "iris default save path:" + defaultSavePath);
            } else {
                IrisLog.info("Iris.Utils", "getFilesDir return null.");
            }
        }
        return defaultSavePath;
    }

    /**
     * 确保默认地址的文件夹存在
     */
    public synchronized static void ensureDefaultDirectory() {
        // Reads the cached field rather than calling getDefaultSavePath, so that method must have
        // resolved the path first.
        File file = new File(defaultSavePath);
        // A plain file sitting at the directory path is deleted and reported, so mkdirs below can
        // create the directory.
        if (file.exists() && !file.isDirectory()) {
            boolean delete = SensitiveApiGuard.deleteFile(file);
            IrisLog.info("Iris.Utils", "delete illegal file:" + delete);
            CmtReporter.reportToMarmot(10,
                "Default filepath is File.");
        }

        if (!file.exists()) {
            boolean mkdirs = file.mkdirs();
            IrisLog.info("Iris.Utils", "create default directory:" + mkdirs);
        }
    }

    /**
     * 文件拷贝
     * <p>
     * <p>
     * 1. 若目标地址已存在，则删除文件
     * 2. 拷贝完成,返回拷贝结果及状态信息
     * <p>
     *
     * @param originPath 拷贝源地址
     * @param newPath    拷贝目标地址
     * @param oldMd5     旧文件Md5,如果没有为空 则拷贝文件长度校验
     */
    public static Pair<Boolean, String> copyFile(String business, String originPath, String newPath,
        String oldMd5) {

        // result stays false until a check passes and msg describes the outcome; every failure,
        // including exceptions, is returned in the Pair rather than thrown.
        String msg = "";
        boolean result = false;

        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            File targetFile = new File(newPath);
            File originFile = new File(originPath);
            // Deleting first lets createNewFile succeed; the tracker event is sent only when an
            // existing target was actually removed, tagged with the business name.
            if (targetFile.exists()) {
                boolean deleteFile = SensitiveApiGuard.deleteFile(targetFile);
                if (deleteFile) {
                    IrisLog.info("Iris.Utils", "delete old targetFile file.");
                    HashMap<String, String> params = new HashMap<>();
                    params.put("event", "file_overwrite");
                    params.put("business", business);
                    TrackerManager.createSink().recordCustom(
                        new CustomReportParams.CustomReportParamsBuilder()
                            .setId(10310L)
                            .setTags(params).build()
                    );
                }
            }

            //create path dir
            File parent = targetFile.getParentFile();
            if (parent != null) {
                boolean mkdirs = parent.mkdirs();
                if (mkdirs) {
                    IrisLog.info("Iris.Utils", "make new directory:" + parent.getAbsolutePath());
                }
            }

            // createNewFile returns false when the target still exists; then nothing is copied and
            // the check below examines the file already there.
            boolean newFile = targetFile.createNewFile();
            if (newFile) {
                inputChannel = new FileInputStream(originFile).getChannel();
                outputChannel = new FileOutputStream(targetFile).getChannel();
                // A single transferFrom call copies from position 0 up to the source size; a short
                // transfer shows up as a length or MD5 mismatch below.
                outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            }

            // Without an expected MD5 only lengths are compared, e.g. origin 1024 bytes and target
            // 1000 gives false with both lengths in msg. With one, the copy's MD5 must equal it,
            // and an unreadable copy hashes to "" and fails.
            if (TextUtils.isEmpty(oldMd5)) {
                //check file size
                result = targetFile.exists() && targetFile.length() == originFile.length();
                if (result) {
                    msg = "copy success";
                } else {
                    msg = "file length not correct. origin:" + originFile.length() + " target:" + targetFile
                        .length();
                }
            } else {
                String newFileMd5 = IrisUtils.getFileMd5(targetFile);
                result = TextUtils.equals(oldMd5, newFileMd5);
                if (!result) {
                    msg = "copy failed, md5 not equals, old Md5:" + oldMd5 + " new Md5:" + newFileMd5;
                } else {
                    msg = "copy success";
                }
            }
        } catch (Exception e) {
            msg = "error occur while copy e:" + e.getMessage();

            // On an exception the partial target file is deleted, so no incomplete copy stays at
            // newPath.
            if (!TextUtils.isEmpty(newPath)) {
                File targetFile = new File(newPath);
                if (targetFile.exists()) {
                    boolean deleteFile = SensitiveApiGuard.deleteFile(targetFile);
                    if (deleteFile) {
                        IrisLog.info("Iris.Utils", "copy deleted failed file:" + newPath);
                    }
                }
            }
        } finally {
            try {
                if (inputChannel != null) {
                    inputChannel.close();
                }
                if (outputChannel != null) {
                    outputChannel.close();
                }
            } catch (IOException e) {
                IrisLog.info("Iris.Utils", "close file stream error, e:" + e.getMessage());
            }
        }
        IrisLog.info("Iris.Utils", "copy result: " + msg);
        return new Pair<>(result, msg);
    }

    public static String getHostFromUrl(String url) {
        try {
            // Returns the host parsed by Android Uri, or an empty string when the URL has no host
            // or parsing fails, so the result is never null.
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String host = uri.getHost();
                return host != null ? host : "";
            } else {
                IrisLog.error("Iris.Utils", "url:" + url + " parse null");
                return "";
            }
        } catch (Exception e) {
            IrisLog.error("Iris.Utils", "url:" + url + " parse error:" + e);
            return "";
        }
    }

    /**
     * 将Header的Map<key,List<value>>多个value转成 Map<key,string>, string值第一个值，以|拼接
     *
     * @param headers httpHeader
     * @return 拆分过的httpHeader
     */
    public static Map<String, String> flattenHeaders(Map<String, List<String>> headers) {
        Map<String, String> outHeaders = new HashMap<>();
        // Joins all values of a header in list order with "|", e.g. Accept ["a", "b"] gives "a|b"
        // and an empty list gives ""; entries with a null key are dropped.
        for (Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
            if (headerEntry.getKey() != null) {
                StringBuilder sb = new StringBuilder();
                Iterator<String> iterator = headerEntry.getValue().iterator();
                if (iterator.hasNext()) {
                    sb.append(iterator.next());
                }
                while (iterator.hasNext()) {
                    sb.append("|");
                    sb.append(iterator.next());
                }
                outHeaders.put(headerEntry.getKey(), sb.toString());
            }
        }
        return outHeaders;
    }

    public static boolean isTopOfQueueEnabled() {
        // This flag defaults to true, unlike the filename flag in generateFileName, which defaults
        // to false.
        return AbTestManager.getInstance().isFlowControl("ab_iris_top_of_queue_5700", true);
    }

    public static DownloadTaskCallback createTaskHandler(TaskConfig taskConfig) {
        return new DownloadTaskListener(taskConfig);
    }

    public static DownloadTaskObserver createListener(int innerId) {
        return new ListenerBunch(innerId);
    }

    /**
     * Wraps the pool executor chosen by thread name; both methods tag work with the Network
     * business and the task id. execute posts without a handle, while submit returns a Future the
     * caller can keep.
     */
    public static class NetworkExecutor {

        private final TaskExecutor threadPool;

        public NetworkExecutor(ThreadName name) {
            this.threadPool = ThreadPoolManager.getInstance().getTypeExecutor(name);
        }

        public void execute(String taskId, Runnable runnable) {
            threadPool.postTask(ThreadBiz.Network, taskId, runnable);
        }

        public Future<?> submit(String taskId, Runnable runnable) {
            return threadPool.scheduleTask(ThreadBiz.Network, taskId, runnable);
        }
    }
}
