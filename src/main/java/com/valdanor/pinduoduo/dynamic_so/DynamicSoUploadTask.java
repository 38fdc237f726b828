/*
 * Reports the name and size in kilobytes of each entry in the dynamic-library directory, at most
 * once per configured interval. uploadDynamicSoStorage first checks an AB flag and a stored
 * last-upload timestamp. It saves the new time before scanning the directory, then hands reporting
 * to a background pool. getFileSize adds up sizes recursively for directory entries. The only
 * state kept across calls is the timestamp in the "dynamic_so" preference store.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.content.Context;

import com.melvetor.android.common.IDynamicSoUploadTask;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.a.b.ConfigCenter;
import com.valdanor.logger.Logger2;
import com.valdanor.a.e.ReportManager;
import com.valdanor.a.e.a.a.a.ReportRequest;
import com.valdanor.pinduoduo.basekit.a.NumberParser;
import com.valdanor.pinduoduo.basekit.util.TimeUtils;
import com.valdanor.pinduoduo.j.PreferenceManager;
import com.valdanor.pinduoduo.j.PreferenceStorage;
import com.valdanor.pinduoduo.j.a.PrefScope;
import com.valdanor.pinduoduo.n.d.DirType;
import com.valdanor.pinduoduo.n.d.FileDirs;
import com.valdanor.pinduoduo.o.ThreadBiz;
import com.valdanor.pinduoduo.o.ThreadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DynamicSoUploadTask implements IDynamicSoUploadTask {
    public static final String TAG = "Pdd." + DynamicSoUploadTask.class.getSimpleName();
    public static final long PMMSoGroupId = 70054;

    @Override
    public void uploadDynamicSoStorage(Context context) {
        // A true flow-control result stops the task without touching the stored timestamp.
        if (AbTestManager.getInstance().isFlowControl("ab_disable_dynamic_so_upload_task_5940", false)) {
            return;
        }
        PreferenceStorage preferenceStorage = PreferenceManager.get(PrefScope.HX, "dynamic_so");
        long lastUploadTime = preferenceStorage.getLong("dynamic_so_last_upload_time", 0L);
        long currentTime = TimeUtils.now();
        Logger2.info(TAG, "current time is: %s, last upload time is: %s", currentTime, lastUploadTime);
        // The first run only seeds the timestamp and reports nothing, so the earliest report comes
        // one full interval after the first call.
        if (lastUploadTime == 0L) {
            preferenceStorage.putLong("dynamic_so_last_upload_time", currentTime);
            return;
        }

        // The interval is in milliseconds, read from remote config with a default of 86400000. For
        // example, a last upload at 1000 and a current time of 86400500 leave a gap of 86399500,
        // which is below the default, so the method returns.
        long uploadTimeGap = NumberParser.parseLong(ConfigCenter.getInstance().getConfiguration("report.dynamic_so_storage_upload_time_gap", "86400000"));
        if (currentTime - lastUploadTime < uploadTimeGap) {
            return;
        }
        // Saving the timestamp before reading the directory means an empty directory still waits a
        // full interval before the next scan.
        preferenceStorage.putLong("dynamic_so_last_upload_time", currentTime);

        File dynamicSoDir = FileDirs.getDir(context, DirType.DYNAMIC_SO);
        File[] dynamicSoFiles = dynamicSoDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, so both null and
        // empty end here.
        if (dynamicSoFiles == null || dynamicSoFiles.length == 0) {
            Logger2.info(TAG, "dynamic so files not exist");
            return;
        }

        // Reporting runs off the caller's thread, and each entry is sent as its own report under
        // the fixed group id.
        ThreadManager.getThreadPool(ThreadBiz.Tool).execute("DynamicSoUploadTask#uploadDynamicSoStorage", () -> {
            for (File file : dynamicSoFiles) {
                Map<String, String> strings = new HashMap<>();
                strings.put("dynamic_so_name", FileNameUtils.getSafeName(file.getName()));
                Map<String, Long> longs = new HashMap<>();
                // Integer division truncates, so 5000 bytes reports 4 and anything under 1024
                // bytes reports 0.
                longs.put("dynamic_so_size", getFileSize(file) / 1024);
                ReportRequest report = new ReportRequest.Builder().setGroupId(PMMSoGroupId).setStrings(strings).setLongs(longs).build();
                ReportManager.getInstance().report(report);
            }
        });
    }

    /**
     * Returns 0 for a missing path. For a directory it adds the directory's own length to the
     * recursive sum of its children, and it logs every path it visits.
     */
    private long getFileSize(File file) {
        if (!file.exists()) {
            return 0;
        }
        long size = file.length();
        if (!file.isFile()) {
            File[] fileList = file.listFiles();
            if (fileList != null) {
                for (File f : fileList) {
                    size += getFileSize(f);
                }
            }
        }
        Logger2.info(TAG, "getFileSize.path:%s,size:%s", file.getAbsolutePath(), size);
        return size;
    }
}
