/*
 * Runs one log upload request from its checks to the per-file hand-off and reports each outcome.
 * uploadLogs gates the request on the upload switch and host provider, the attempt count, the
 * scene, wifi and the netflow budget. It then lists the matching .xlog files, drops ones already
 * uploaded or missing, announces the task and flushes the appender. uploadFile copies each file
 * into an upload subfolder and passes the copy to the async upload service, whose callbacks update
 * progress and report the result. reportUploadResult posts each outcome as JSON carrying a CRC32
 * of timestamp and random number. runningTasks is shared across requests so a copy still uploading
 * isn't sent twice, and it is pruned before each file pass.
 */
package com.valdanor.pinduoduo.xlog;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.tencent.mars.xlog.PLog;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.common.upload.task2.UploadListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

class XlogUploadManager {

    private static final String TAG = "XlogUploadManager";

    private static final Random random = new Random();

    /**
     * The scene, wifi and netflow refusals each call the wrapper's onLimit and report a failure
     * for a placeholder file named "all"; the attempt-count stop does neither.
     */
    static void uploadLogs(final XlogUploadRequest request) {
        final XlogUploadProgressListenerWrapper listenerWrapper = new XlogUploadProgressListenerWrapper(request);
        listenerWrapper.onFinish();
        // The else branch reports nothing to the server, because getReportUrl reads hostProvider,
        // which may be null here.
        if (XlogUploader.uploadEnabled && XlogUploader.hostProvider != null) {
            // With a retry limit of 3, the fourth attempt ends here; its persisted record is
            // removed and nothing is reported.
            if (request.getAttemptCount() > XlogUploader.retryLimit) {
                XlogUploadRecorder.getInstance().recordTaskEnd(request.getBizTag());
                return;
            }

            boolean isSceneAllow = XlogUploader.getHelper().isSceneAllowed(request.getScene());
            if (!isSceneAllow) {
                String cancelText = "scenes:" + request.getScene() + " is not allow to upload.";
                listenerWrapper.onLimit("check-scene", cancelText);
                XlogUploadManager.LogFileInfo logFileInfo = new XlogUploadManager.LogFileInfo();
                logFileInfo.name = "all";
                XlogUploadManager.reportResult(request, "", logFileInfo, false, cancelText);
                PLog.i(TAG, cancelText);
                return;
            }

            // Auto-retry requests run only on wifi; the command listener maps its needWifi flag to
            // this.
            if (request.isAutoRetry() && !XlogUploader.getHelper().isWifi()) {
                listenerWrapper.onLimit("check-wifi", "current NetworkType not wifi ,ignore this upload!");
                XlogUploadManager.LogFileInfo logFileInfo = new XlogUploadManager.LogFileInfo();
                logFileInfo.name = "all";
                XlogUploadManager.reportResult(request, "", logFileInfo, false, "current NetworkType not wifi ,ignore this upload!");
                PLog.i(TAG, "current NetworkType not wifi ,ignore this upload!");
                return;
            }

            HashMap<String, String> reportParams = new HashMap<>();
            // Compressed requests skip the netflow budget. When the budget refuses, the same map
            // handed to checkUploadLimit gets login state, tags, dates, id, scene and extra params
            // before the listener sees it.
            if (!request.isCompressed() && !XlogUploadLimitManager.getInstance().checkUploadLimit(reportParams)) {
                Pair<String, String> auth = XlogUploader.getHelper().getAuthHeader();
                if (auth != null) {
                    // "true" needs a non-empty header value; a null header gives "unknown".
                    reportParams.put("hasLogin", !TextUtils.isEmpty(auth.second) ? "true" : "false");
                } else {
                    reportParams.put("hasLogin", "unknown");
                }
                reportParams.put("logProc", request.getTags().toString());
                reportParams.put("dateStr", "" + request.getDateKeys());
                reportParams.put("uuid", "" + request.getBizTag());
                reportParams.put("scenes", String.valueOf(request.getScene()));
                reportParams.put("desc", request.getExtraParams().toString());

                XlogUploader.uploadListener.onNetflowLimited(reportParams);
                String cancelText = "Xlog Upload Limited! upload cancel!";
                listenerWrapper.onLimit("check-netflow", cancelText);
                XlogUploadManager.LogFileInfo logFileInfo = new XlogUploadManager.LogFileInfo();
                logFileInfo.name = "all";
                XlogUploadManager.reportResult(request, "", logFileInfo, false, cancelText);
                PLog.i(TAG, cancelText);
                return;
            }

            // When the first value is true, the local date is taken as off by the second value in
            // days. That value is stored as the retry index and reported as diff_days.
            Pair<Boolean, Integer> pair = XlogUploadUtil.getDayDiff();
            request.setRetryable(pair.first);
            if (pair.first) {
                request.setRetryIndex(pair.second);
                Logger2.info(TAG, "local date error, correct date diff: %d", pair.second);
            }
            // Paths are built or found here but only checked for existence in the loop below.
            List<XlogUploadManager.LogFileInfo> logFileInfos = listLogFiles(request.getTags(), request.getDateKeys());

            PLog.i(TAG, "upload file:%s, date:%s,ignoreUploadLimit:%s",
                    logFileInfos.toString(), "" + request.getDateKeys(),
                    request.isCompressed());
            // Pruned before this pass so the duplicate check in uploadFile sees only live uploads.
            XlogUploadManager.clearFinishedTasks();
            long totalSize = 0;
            List<XlogUploadManager.LogFileInfo> existedFiles = new ArrayList<>();
            // For example, 4 listed files with 1 already uploaded gives a count of 3.
            listenerWrapper.setFileCount(logFileInfos.size() - request.getUploadedFiles().size());
            for (XlogUploadManager.LogFileInfo fileInfo : logFileInfos) {
                // Names already in the request's uploaded set are skipped, so a rerun of a failed
                // request resends only the rest.
                if (request.getUploadedFiles().contains(fileInfo.name)) {
                    continue;
                }

                File file = new File(fileInfo.path);
                // A missing file is reported and counted as failed here. Only existing files are
                // summed: files of 2 MB and 3 MB give a total of 5 MB.
                if (!file.exists()) {
                    XlogUploadManager.reportResult(request, "", fileInfo, false, "LogFile_not_exist_in_mobile");
                    listenerWrapper.recordFileResult(file.getName(), false, file.getName() + "_LogFile_not_exists", false);
                    PLog.i(TAG, "listenerWrapper:file:%s not exist", fileInfo);
                } else {
                    existedFiles.add(fileInfo);
                    totalSize += file.length();
                }
            }
            listenerWrapper.addUploadedSize(totalSize);
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("total_upload_size", String.valueOf(totalSize));
            paramMap.put("ignore_upload_limit", String.valueOf(request.isCompressed()));
            paramMap.put("need_wifi", String.valueOf(request.isAutoRetry()));
            paramMap.put("uuid", request.getBizTag());
            Logger2.info(TAG, "report_type:" + request.getScene());
            // Fires even when no file exists, with a total size of 0.
            XlogUploader.uploadListener.onTaskStart(request.getScene(), request, paramMap);
            // Flushed before any copy so buffered log lines are in the files being copied.
            XlogUploader.getHelper().flushAppender();
            for (XlogUploadManager.LogFileInfo fileInfo : existedFiles) {
                // A false result covers both a missing file and a failed copy, and both are
                // reported under the same message.
                if (!uploadFile(fileInfo, request, listenerWrapper)) {
                    XlogUploadManager.reportResult(request, "", fileInfo, false, "LogFile_not_exist_in_mobile");
                    listenerWrapper.recordFileResult(fileInfo.name, false, "LogFile_not_exist_in_mobile", false);
                }
            }
        } else {
            listenerWrapper.onLimit("check-scene", "xlog upload domain helper may not init.");
            PLog.i(TAG, "xlog upload may not init. return.");
        }
    }

    /**
     * Serialized by field name as the report body. code is 0 for success and -1 for failure, and
     * checkSum is the CRC32 of "timestamp-random".
     */
    static class ReportData {
        String processName;
        String uid;
        String appVersion;
        String taskId;
        String pddId;
        String mallId;
        String addr;
        long timestamp;
        int random;
        long checkSum;
        String message;
        int code;
        int appId;
        int taskType = 0;
        String uuid;
    }

    /**
     * Tracks one hand-off to the upload service. startTime comes from elapsedRealtime, so it is
     * unaffected by wall-clock changes and is only compared with the same clock.
     */
    static class UploadTask {
        private final long startTime;
        //0 created, 1 uploading, 2 finished
        private int state = 0;
        private FileUploadRequest uploadRequest;

        public UploadTask(long startTime) {
            this.startTime = startTime;
        }
    }

    /**
     * Shared by every request; iteration sees a snapshot, so a task added while another thread
     * loops doesn't throw.
     */
    private static final CopyOnWriteArrayList<UploadTask> runningTasks = new CopyOnWriteArrayList<>();

    /**
     * Works in two modes. Named tags build one expected name per tag and date, label_date.xlog,
     * without checking the disk, so tags {main, push} and two dates give four entries. The tag
     * "all" instead scans the folder for .xlog names containing a date. An empty or unreadable
     * folder returns an empty list in both modes.
     */
    private static List<LogFileInfo> listLogFiles(Set<String> processName, Set<String> targetDates) {
        final List<LogFileInfo> logFileList = new ArrayList<>();
        File logFolder = new File(XlogUploader.fileDir);
        File[] files = logFolder.listFiles();

        if (files == null || files.length == 0) {
            Logger2.warn(TAG, "log file all not exists!");
            return logFileList;
        }

        if (!processName.contains("all")) {
            for (String name : processName) {
                for (String date : targetDates) {
                    LogFileInfo fileInfo = new LogFileInfo();
                    fileInfo.name = XlogUploader.getHelper().toProcessLabel(name) + "_" + date + ".xlog";
                    // Names with a path separator are skipped so the built path stays inside the
                    // log folder.
                    if (!isPlainFileName(fileInfo.name)) {
                        Logger2.warn(TAG, "skip invalid log file name:%s", fileInfo.name);
                        continue;
                    }
                    fileInfo.path = XlogUploader.fileDir + File.separator + fileInfo.name;
                    fileInfo.processName = name;
                    fileInfo.date = date;
                    logFileList.add(fileInfo);
                }
            }
        } else {
            for (File file : files) {
                if (!file.exists()) {
                    continue;
                }

                String fileName = file.getName();
                if (fileName.endsWith(".xlog")) {
                    for (String date : targetDates) {
                        // A name containing two of the target dates is listed once per date.
                        if (fileName.contains(date)) {
                            LogFileInfo fileInfo = new LogFileInfo();
                            fileInfo.name = fileName;
                            fileInfo.path = XlogUploader.fileDir + File.separator + fileInfo.name;
                            // E.g. "push_D.xlog" with date D gives process name "push"; the main
                            // file "_D.xlog" gives "".
                            fileInfo.processName = fileName.replace("_" + date + ".xlog", "");
                            fileInfo.date = date;
                            logFileList.add(fileInfo);
                        }
                    }
                }
            }
        }
        return logFileList;
    }

    /**
     * True only for a non-null name with no slash or backslash whose File name is the whole
     * string.
     */
    private static boolean isPlainFileName(String fileName) {
        return fileName != null && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
                && new File(fileName).getName().equals(fileName);
    }

    // keeps only tasks still uploading and started less than ten minutes ago
    private static void clearFinishedTasks() {
        PLog.i(TAG, "clearTask task size:%s", runningTasks.size());
        List<UploadTask> deletedReq = new LinkedList<>();
        for (UploadTask request : runningTasks) {
            // 10 * 60 * 1000 is 600,000 ms. A task is also dropped whenever its state isn't 1, so
            // created and finished tasks don't linger.
            if (request.state != 1 || SystemClock.elapsedRealtime() - request.startTime > 10 * 60 * 1000) {
                deletedReq.add(request);
                // uploadRequest is set before a task is added, so this read is non-null.
                PLog.i(TAG, "clearTask deletedReq filePath:%s, size:%s", request.uploadRequest.getFilePath(), runningTasks.size());
            }
        }

        // Removal happens after the loop, in one call.
        runningTasks.removeAll(deletedReq);
    }

    /**
     * Returns false only when the file is missing or can't be copied. The file length is recorded
     * against the netflow budget before the duplicate-path check.
     */
    private static boolean uploadFile(final LogFileInfo fileInfo, final XlogUploadRequest request,
                                      final XlogUploadProgressListenerWrapper listenerWrapper) {
        File logFile = new File(fileInfo.path);


        if (!logFile.exists()) {
            PLog.i(TAG, "file:%s not exist", fileInfo.path);
            return false;
        } else {
            XlogUploadLimitManager.getInstance().recordNetFlow(logFile.length());
            // The day's file grows while it streams (the upload logs into it), so a copy taken
            // now is sent: the bytes its length declares and no more.
            final File snapshot = new File(XlogUploader.fileDir + File.separator + "upload", fileInfo.name);

            // Two requests naming the same file share one copy path, so a copy still listed here
            // is reported as failed for this request.
            for (UploadTask uploadTask : runningTasks) {
                if (uploadTask != null && uploadTask.uploadRequest != null
                        && snapshot.getPath().equals(uploadTask.uploadRequest.getFilePath())) {
                    String cancelText = "the task is uploading, fileName:" + fileInfo.path;
                    PLog.i(TAG, cancelText);
                    reportResult(request, "", fileInfo, false, cancelText);
                    listenerWrapper.recordFileResult(fileInfo.name, false, cancelText, false);

                    // Returning true keeps uploadLogs from reporting the file a second time.
                    return true;
                }
            }

            // The mkdirs result isn't checked; if the folder can't be made, the copy throws and
            // the method returns false.
            snapshot.getParentFile().mkdirs();
            // The copy holds the bytes present when it is made, and both streams close before the
            // upload starts.
            try (Source source = Okio.source(logFile); BufferedSink copy = Okio.buffer(Okio.sink(snapshot))) {
                copy.writeAll(source);
            } catch (IOException e) {
                PLog.i(TAG, "copy of %s failed: %s", fileInfo.path, e);
                return false;
            }
            final UploadTask uploadTask = new UploadTask(SystemClock.elapsedRealtime());
            // Service callbacks: onStart and onFinish move the task's state to 1 and 2, and
            // onProgress passes the sent byte count on to the wrapper.
            UploadListener uploadListener = new UploadListener() {
                @Override
                public void onStart(FileUploadRequest fileUploadRequest) {
                    PLog.i(TAG, XlogUploader.uploadSuccessMessage);
                    uploadTask.state = 1;
                }

                @Override
                public void onProgress(long current, long total, FileUploadRequest fileUploadRequest) {
                    PLog.d(TAG, "current:" + current + " total:" + total);
                    listenerWrapper.updateFileProgress(fileInfo.name, current);
                }

                @Override
                public void onFinish(int endCode, String msg, FileUploadRequest fileUploadRequest, String extInfo) {
                    uploadTask.state = 2;
                    // The copy is deleted on every finish, so the next request makes a fresh one.
                    snapshot.delete();
                    Logger2.info(TAG, "endCode:%d, msg:%s", endCode, msg);
                    // On success, the service's extInfo is reported as the file's address.
                    if (endCode == 0) {
                        reportResult(request, extInfo, fileInfo, true, "");
                        listenerWrapper.recordFileResult(fileInfo.name, true, "" + extInfo, false);
                    } else {
                        reportResult(request, "", fileInfo, false, msg);
                        listenerWrapper.recordFileResult(fileInfo.name, false, msg, true);
                    }
                }
            };
            Map<String, String> headers = new HashMap<>();
            Pair<String, String> pair = XlogUploader.getHelper().getAuthHeader();
            PLog.i(TAG, "start upload, fileName:%s , token:%s", fileInfo.path, pair);
            // The header is added only when both its name and value are non-empty.
            if (pair != null && !TextUtils.isEmpty(pair.first) && !TextUtils.isEmpty(pair.second)) {
                headers.put(pair.first, pair.second);
            }

            headers.put("Content-Disposition", "attachment");
            String name = fileInfo.name;
            // The prefix changes only the uploaded name: prefix "p_" with "push_D.xlog" uploads as
            // "p_push_D.xlog", while the copy path and progress records keep the plain name.
            String prefix = XlogUploader.getHelper().getFileNamePrefix();
            if (!TextUtils.isEmpty(prefix)) {
                name = prefix + fileInfo.name;
                PLog.i(TAG, "new upload name:%s", name);
            }

            // The upload service signs by bucket; the log upload's business type is its bucket.
            FileUploadRequest fileUploadRequest = FileUploadRequest.Builder.newBuilder().setBusinessType("3").setBucketTag("3").setPriority(1)
                    .setUploadUrl(XlogUploader.uploadUrl)
                    .setFilePath(snapshot.getPath()).setFileName(name).setHost(XlogUploader.hostProvider.getUploadHost())
                    .setContentType("application/octet-stream").setHeaders(headers).setCallback(uploadListener).build();
            // Set before the task is added so the duplicate check and clearFinishedTasks can read
            // its path.
            uploadTask.uploadRequest = fileUploadRequest;
            // Marked uploading before the hand-off, so a prune started before onStart keeps it.
            uploadTask.state = 1;
            GalerieService.getInstance().asyncUpload(fileUploadRequest);
            runningTasks.add(uploadTask);
            return true;
        }
    }

    /**
     * The success flag isn't read; the outcome comes from whether errorMsg is empty.
     */
    public static void reportResult(XlogUploadRequest request, String addr, LogFileInfo fileInfo, boolean success,
                                    String errorMsg) {
        reportUploadResult(request, addr, fileInfo, errorMsg);
    }


    /**
     * Builds the report and posts it without waiting, and the response is only logged. A failure
     * with retry index 1 gives "[Failed]error_msg=...|diff_days=1". A success carries date, scene
     * name and time zone id, with |description=... appended when the extra params hold one.
     */
    public static void reportUploadResult(XlogUploadRequest request, String addr, LogFileInfo fileInfo, String errorMsg) {
        ReportData data = new ReportData();
        data.addr = addr;
        data.appId = XlogUploader.uploadPolicy;
        data.code = TextUtils.isEmpty(errorMsg) ? 0 : -1;
        data.uuid = UUID.randomUUID().toString();
        data.appVersion = XlogUploader.appVersion;
        data.taskType = request.getPriorityValue();
        // Falls back to the request id when the name is empty.
        data.taskId = !TextUtils.isEmpty(request.getName()) ? request.getName() : request.getRequestId();
        data.processName = fileInfo.processName;
        String uid = XlogUploader.getHelper().getUid();
        String pddId = XlogUploader.getHelper().getPddId();
        String mallId = XlogUploader.getHelper().getMallId();
        // Null or empty ids are sent as "".
        data.uid = TextUtils.isEmpty(uid) ? "" : uid;
        data.mallId = TextUtils.isEmpty(mallId) ? "" : mallId;
        data.pddId = TextUtils.isEmpty(pddId) ? "" : pddId;

        StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(errorMsg)) {
            builder.append("[Success]");
            builder.append("date=");
            builder.append(fileInfo.date);
            builder.append("|");
            builder.append("scene=");
            builder.append(request.getScene().name());
            builder.append("|");
            builder.append("timezone=");
            builder.append(XlogUploadUtil.getTimeZoneId());
        } else {
            builder.append("[Failed]");
            builder.append("error_msg=");
            builder.append(errorMsg);
        }

        if (request.getRetryIndex() != 0) {
            builder.append("|");
            builder.append("diff_days=");
            builder.append(request.getRetryIndex());
        }

        String desc = request.getExtraParams().get("description");
        if (!TextUtils.isEmpty(desc)) {
            builder.append("|");
            builder.append("description=");
            builder.append(desc);
        }

        data.message = builder.toString();
        // nextInt(999999999) gives 0 to 999,999,998; with timestamp 1000 and random 42, the
        // checksum is the CRC32 of "1000-42".
        final int random = XlogUploadManager.random.nextInt(999999999);
        final long timestamp = XlogUploader.getHelper().getTimestamp();
        final long signature = computeChecksum(timestamp, random);
        data.random = random;
        data.timestamp = timestamp;
        data.checkSum = signature;
        String text = XlogUploadUtil.getGson().toJson(data);
        Logger2.info(TAG, "report address body:" + text);
        final long startTime = SystemClock.elapsedRealtime();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=UTF-8");

        QuickCall.getBuilder(getReportUrl()).setBody(text).setHeaders(headers).build().enqueue(new QuickCall.QuickCallback<String>() {
            @Override
            public void onResponse(HttpQuickResponse<String> httpQuickResponse) {
                long cost = SystemClock.elapsedRealtime() - startTime;
                if (httpQuickResponse != null) {
                    int errCode = httpQuickResponse.getCode();
                    if (httpQuickResponse.isSuccessful()) {
                        Logger2.info(TAG, String.format("reportAddress onResponseSuccess cost:%d, response:%s",
                                cost, httpQuickResponse.getBody()));
                    } else {
                        Logger2.info(TAG, "reportAddress  fail:code:%d", errCode);
                    }
                } else {
                    Logger2.error(TAG, "reportAddress  fail:response is null");
                }
            }

            @Override
            public void onFailure(IOException e) {
                Logger2.error(TAG, String.format("reportAddress onFailure cost:%d, err:%s",
                        SystemClock.elapsedRealtime() - startTime, e));
            }
        });

    }

    public static String getReportUrl() {
        return "https://" + XlogUploader.hostProvider.getReportHost() + "/api/pmm/log";
    }

    /**
     * Returns the CRC32 as a long between 0 and 2^32 - 1, or 0 when anything throws.
     */
    private static long computeChecksum(long timestamp, int random) {
        try {
            String signatureArgument = timestamp + "-" + random;

            byte[] bytes = signatureArgument.getBytes();
            CRC32 crc32 = new CRC32();
            crc32.update(bytes);
            return crc32.getValue();
        } catch (Throwable th) {
            Logger2.error(TAG, "signature:%s", th.getMessage());
        }
        return 0;
    }


    /**
     * Fields default to "", so the "all" placeholder reports an empty process name.
     */
    public static class LogFileInfo {
        public String name = "";
        public String path = "";
        public String processName = "";
        public String date = "";
    }
}
