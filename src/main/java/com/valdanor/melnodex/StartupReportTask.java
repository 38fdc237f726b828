/*
 * Collects startup timings and config versions into one map and sends up to three reports through
 * ErrorReporter: a daily login, a version change and, when a flow-control switch is on, an app
 * info report with disk usage figures. The daily and version reports are throttled by a timestamp
 * and a version kept in SessionStore. The app info report walks the data directories recursively
 * to size them, which is file I/O; ActivityLifecycleTracker schedules this task on a thread pool
 * after a delay.
 */
package com.valdanor.melnodex;

import android.app.PddActivityThread;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.melvetor.android.common.netinfo.SizeFormatter;
import com.melnodex.api.IRemoteConfigService;
import com.melnodex.api.KvHelper;
import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.base.storage.DateUtils;
import com.melnodex.tuanzhang.storage.SessionStore;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.report.ErrorReporter;
import com.valdanor.pinduoduo.basekit.storage.StorageUtils;
import com.valdanor.pinduoduo.basekit.util.NumberParser;
import com.valdanor.router.Router;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class StartupReportTask implements Runnable {
    @Override
    public void run() {
        Map<String, String> collects = PddApp.getInstance().getExtras();
        final Map<String, String> properties = new HashMap<>();
        // Durations are copied by key from the app extras; a missing key stores a null value,
        // which HashMap accepts.
        properties.put("attach_duration", collects.get("attach_duration"));
        properties.put("oncreate_duration", collects.get("oncreate_duration"));
        properties.put("webview_duration", collects.get("webview_duration"));
        properties.put("coldstartup_duration", collects.get("coldstartup_duration"));
        properties.put("xlog_duration", collects.get("xlog_duration"));
        properties.put("mmkv_duration", collects.get("mmkv_duration"));
        properties.put("foundation_duration", collects.get("foundation_duration"));
        properties.put("other_duration", collects.get("other_duration"));


        // Both versions are added before any report is sent, so all three reports carry them.
        IRemoteConfigService service = Router.build("RemoteConfigService").getGlobalService(IRemoteConfigService.class);
        properties.put("version_ab", String.valueOf(service.getAbCurVersion()));
        properties.put("version_config", service.getConfigCurVersion());


        // Both calls get the same properties map but are throttled separately, so either, both or
        // neither may send.
        reportDailyLogin(properties);
        reportVersionUpdate(properties);


        if(AbTestManager.getInstance().isFlowControl("ab_report_app_info_10800", true)){
            // A new HashMap is built, so adding properties and sizes leaves the getCustomData map
            // untouched.
            Map<String, String> appInfo = new HashMap<>(PddApp.getInstance().getCustomData());
            appInfo.putAll(properties);

            Context context = PddApp.getInstance().getContext();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            File directorFile = new File(applicationInfo.dataDir);

            // Sum of every regular file under dataDir; the subdirectory sizes reported below are
            // already part of this total.
            long dirSize =  directorySize(directorFile);
            long freeSize = StorageUtils.getAvailableSize();

            appInfo.put("dataDir", applicationInfo.dataDir);
            appInfo.put("size_files_dir", SizeFormatter.formatBytes(dirSize));

            appInfo.put("version_history", KvHelper.getAppVersionHistory());

            appInfo.put("size_in_free", SizeFormatter.formatBytes(freeSize));

            // The value is in megabytes with 800 as the default; 800 gives 800 * 1024 * 1024 =
            // 838,860,800 bytes, and a dirSize above that adds large_files_size, while 0 or less
            // turns the flag off.
            long maxLimitApp = NumberParser.parseLong(ConfigManager.getInstance().getConfiguration("base.files_report_size ", "800"), 800L) ;
            if(maxLimitApp > 0 && dirSize > maxLimitApp * 1024 * 1024){
                appInfo.put("large_files_size", "true");
            }

            // Each optional subdirectory is sized only when it exists as a directory; otherwise
            // its key is left out of the report.
            File webDir = new File(directorFile, "app_webview");
            if(webDir.exists() && webDir.isDirectory()){
                long webDirSize =  directorySize(webDir);
                appInfo.put("size_webview_dir", SizeFormatter.formatBytes(webDirSize));
            }

            File hwsWebViewDir = new File(directorFile, "app_hws_webview");
            if(hwsWebViewDir.exists() && hwsWebViewDir.isDirectory()){
                long hwsWebViewDirSize =  directorySize(hwsWebViewDir);
                appInfo.put("size_hws_webview", SizeFormatter.formatBytes(hwsWebViewDirSize));
            }

            // Unlike the others, the xlog directory is looked up under getFilesDir rather than
            // directly under dataDir.
            File xlogDir = new File(context.getFilesDir(), "xlog");
            if(xlogDir.exists() && xlogDir.isDirectory()){
                long xlogDirSize =  directorySize(xlogDir);
                appInfo.put("size_xlog_dir", SizeFormatter.formatBytes(xlogDirSize));
            }

            File x5webDir = new File(directorFile, "app_x5webview");
            if(x5webDir.exists() && x5webDir.isDirectory()){
                long x5webDirSize =  directorySize(x5webDir);
                appInfo.put("size_x5webview_dir", SizeFormatter.formatBytes(x5webDirSize));
            }

            File tbsDir = new File(directorFile, "app_tbs");
            if(tbsDir.exists() && tbsDir.isDirectory()){
                long tbsDirSize =  directorySize(tbsDir);
                appInfo.put("size_app_tbs", SizeFormatter.formatBytes(tbsDirSize));
            }

            File tbs64Dir = new File(directorFile, "app_tbs_64");
            if(tbs64Dir.exists() && tbs64Dir.isDirectory()){
                long tbs64DirSize =  directorySize(tbs64Dir);
                appInfo.put("size_app_tbs_64", SizeFormatter.formatBytes(tbs64DirSize));
            }

            File cacheDir = context.getCacheDir();
            if(cacheDir.exists() && cacheDir.isDirectory()){
                long cacheDirSize =  directorySize(cacheDir);
                appInfo.put("size_cache_dir", SizeFormatter.formatBytes(cacheDirSize));
            }

            // StorageStatsManager exists only from API 26 (O), so older devices send no storage_*
            // keys.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                StorageStatsManager ssm = (StorageStatsManager) SensitiveApiGuard.getSystemService( PddActivityThread.currentApplication(), Context.STORAGE_STATS_SERVICE);
                try {
                    if (ssm != null) {
                        // Any exception from the query is caught and its message stored as
                        // storage_exception in place of the missing figures.
                        final StorageStats stats = ssm.queryStatsForUid(StorageManager.UUID_DEFAULT, android.os.Process.myUid());
                        appInfo.put("storage_app", SizeFormatter.formatBytes(stats.getAppBytes()));
                        appInfo.put("storage_data", SizeFormatter.formatBytes(stats.getDataBytes()));
                        appInfo.put("storage_cache", SizeFormatter.formatBytes(stats.getCacheBytes()));
                        long spaceTotal = stats.getAppBytes() + stats.getDataBytes();
                        appInfo.put("storage_total", SizeFormatter.formatBytes(spaceTotal));
                        // 800 * 1024 * 1024 is 838,860,800, which fits in an int, so the product
                        // does not overflow before it is compared with the long total.
                        if(spaceTotal >= 800 * 1024 * 1024){
                            appInfo.put("huge_storage", "true");
                        }
                    }
                } catch (Exception e) {
                    appInfo.put("storage_exception", e.getMessage());
                }

            }

            reportAppInfo(appInfo);
        }
    }


    /**
     * Reports only when the current version is non-empty and differs from the one in SessionStore;
     * the new version is stored before reporting, so the first run with nothing stored reports
     * once and later runs of that version report nothing.
     */
    private static void reportVersionUpdate(Map<String, String> extra){
        String cacheOldVersion = SessionStore.INSTANCE.getString("CACHE_OLD_VERSION", "");
        String curVersion = PddApp.getInstance().getAppVersion();
        if(TextUtils.isEmpty(curVersion)){
            return;
        }
        if(TextUtils.equals(cacheOldVersion, curVersion)){
            return;
        }
        SessionStore.INSTANCE.putString("CACHE_OLD_VERSION", curVersion);

        ErrorReporter.report(1, "MSG_UPDATE_VERSION", extra);
    }


    /**
     * The time is saved before the report with code 2 is sent, so later runs that day skip
     * whatever the report call does.
     */
    private static void reportDailyLogin(Map<String, String> extra){
        // The default 0 lets the first run report. After that, at most one report is sent per day
        // as judged by DateUtils.isSameDay.
        long lastDailyLogin = SessionStore.INSTANCE.getLong("CACHE_LATEST_DAILY_REPORT_TIME", 0L);
        long curTime = System.currentTimeMillis();
        if(DateUtils.isSameDay(lastDailyLogin, curTime)){
            return;
        }
        SessionStore.INSTANCE.putLong("CACHE_LATEST_DAILY_REPORT_TIME", curTime);

        ErrorReporter.report(2, "MSG_DAILY_LOGIN", extra);
    }


    /**
     * Sends the assembled map with code 5; run calls it only while the app info switch is on.
     */
    private static void reportAppInfo(Map<String, String> extra){
        ErrorReporter.report(5, "track app_info", extra);
    }



    /**
     * Sums file lengths recursively; a directory whose listFiles returns null counts as 0, and an
     * exception partway keeps the sum so far. Example: a 100-byte file plus a subdirectory holding
     * a 50-byte file gives 150.
     */
    private static long directorySize(File pFile) {
        long dirSize = 0;
        try {
            File[] files = pFile.listFiles();
            if(files == null){
                return 0;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    dirSize = dirSize + directorySize(files[i]);
                } else {
                    dirSize = dirSize + files[i].length();
                }
            }
        } catch (Exception e) {
            Logger2.verbose("TrackTask", e);
        }
        return dirSize;
    }

}
