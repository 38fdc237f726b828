/*
 * Listens to ActivityTracker create and destroy counts to run work at the start and end of a
 * session in the main process. When the first activity of a run is created, it schedules a delayed
 * StartupReportTask, records version history and launch times in KvHelper, and asks the remote
 * config service for an update. When the last activity closes with totalCount at least two, it
 * refreshes remote config again and may report the exit and schedule a memory dump, each behind
 * its own flow-control switch.
 */
package com.valdanor.melnodex;

import android.app.Activity;
import android.text.TextUtils;

import com.melnodex.api.IRemoteConfigService;
import com.melnodex.api.KvHelper;
import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.memory.MemoryDumpTask;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.report.ErrorReporter;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.lifecycle2.ActivityTracker;
import com.valdanor.router.Router;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ActivityLifecycleTracker implements ActivityTracker.StateListener{

    /**
     * Set once the exit report is sent, so later close-all events on this instance do not report
     * again; nothing resets it.
     */
    private boolean reportedExit = false;

    @Override
    public void onActivityCountChanged(int currentCount, int totalCount) {
    }

    @Override
    public void onTrackedActivityCreated(Activity activity, int currentCount, int totalCount) {
        Logger2.info("OnActivityCountChanged", "onCreate %s cur %s total %s ",
                activity.getClass().getName(), currentCount, totalCount);

        // Other processes return here, so neither the launch bookkeeping nor the remote config
        // update below runs in them.
        if(!PddApp.getInstance().isMainProcess()){
            return;
        }

        // Only the pair currentCount 1 and totalCount 1 enters; any later creation with a higher
        // totalCount skips the launch bookkeeping.
        if(currentCount == 1 && totalCount == 1){

            // The report runs on the HX task group 3000 ms later, not on the thread that created
            // the activity.
            ThreadPoolManager.getInstance().scheduleGroupTask(ThreadBiz.HX,
                    "OnActivityCountChanged#onCreate",
                    new StartupReportTask(), 3000);

            String lastAppVersion = KvHelper.getAppVersion();
            String curAppVersion = PddApp.getInstance().getAppVersion();
            // An empty stored version means none was saved yet, so the history starts with the
            // current version alone; for example, stored "5.1" and current "5.2" take the else
            // branch and the history "5.1" becomes "5.1,5.2", while equal versions change nothing.
            if(TextUtils.isEmpty(lastAppVersion)){
                KvHelper.setAppVersion(curAppVersion);
                KvHelper.setAppVersionHistory(curAppVersion);
            } else if(!TextUtils.equals(lastAppVersion, curAppVersion)){
                KvHelper.setAppVersion(curAppVersion);
                KvHelper.setAppVersionHistory(KvHelper.getAppVersionHistory() + ',' + curAppVersion);
            }

            long firstLaunchTime = KvHelper.getFirstLaunchedTime();
            long lastLaunchTime = KvHelper.getLastLaunchedTime();

            // The format is used only for the log line below.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            Logger2.info("OnActivityCountChanged", "firstLaunchTime %s lastLaunchTime %s ",
                    dateFormat.format(new Date(firstLaunchTime)),
                    dateFormat.format(new Date(lastLaunchTime)));

            // A negative first-launch time is read as never launched, so both timestamps are
            // recorded; otherwise only the last-launch time moves forward.
            if(firstLaunchTime < 0){
                KvHelper.recordFirstLaunch();
                KvHelper.recordLastLaunch();
            } else {
                KvHelper.recordLastLaunch();
            }
        }

        if (currentCount == 1 && totalCount == 1){
            IRemoteConfigService service = Router.build("RemoteConfigService").getGlobalService(IRemoteConfigService.class);
            service.explicitUpdate();
        }

    }

    @Override
    public void onTrackedActivityDestroyed(Activity activity, int currentCount, int totalCount) {
        Logger2.info("OnActivityCountChanged", "onDestroyed %s cur %s total %s ",
                activity.getClass().getName(), currentCount, totalCount);
        // Only no remaining activities with totalCount of two or more counts as closing
        // everything; with totalCount 1 nothing below runs.
        if(currentCount == 0 && totalCount >= 2) {
            Logger2.info("OnActivityCountChanged", "close all activity");

            IRemoteConfigService service = Router.build("RemoteConfigService").getGlobalService(IRemoteConfigService.class);
            service.explicitUpdate();

            // reportedExit is checked first, so once it is set the flow-control lookup is skipped.
            if(!reportedExit && AbTestManager.getInstance().isFlowControl("ab_report_exit_10800", true)){
                reportedExit = true;

                Logger2.info("OnActivityCountChanged", "appinfo %s ", PddApp.getInstance().getUserInfo() );
                // The report with code 3 carries the app custom data plus the current ab and
                // config versions from the service refreshed above.
                Map<String, String> extra = PddApp.getInstance().getCustomData();
                extra.put("version_ab", String.valueOf(service.getAbCurVersion()));
                extra.put("version_config", service.getConfigCurVersion());
                ErrorReporter.report(3, "user_close_all_activity", extra);
            }

            // This does not depend on reportedExit, so a dump can be scheduled on every close-all
            // event while the switch is on; it starts 400 ms later on the HX group.
            if(AbTestManager.getInstance().isFlowControl("ab_dump_memory_10800", true)){
                Logger2.info("OnActivityCountChanged", "start MemoryDumpTask");
                ThreadPoolManager.getInstance().scheduleGroupTask(ThreadBiz.HX, "OnActivityCountChanged#onDestroyed",
                        new MemoryDumpTask(), 400);
            }
        }
    }
}
