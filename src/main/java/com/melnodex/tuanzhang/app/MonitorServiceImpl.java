/*
 * Installs the PMM report callback, which supplies app, user and environment identity, and turns
 * metric increments into PMM custom reports. init is guarded by an instance flag, so repeated
 * calls on the same object do nothing; it also sets LogServices as the tracker class. Each public
 * increment method passes a value of 1 to a private static overload. That overload logs the group
 * id, metric id and value, then reports them. All three overloads build the same report, so the
 * daily and daily-user variants differ only in their log text.
 */
package com.melnodex.tuanzhang.app;

import android.content.Context;

import com.melnodex.api.IMonitorService;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.valdanor.logger.Logger2;
import com.valdanor.tracker.TrackerRegistry;
import com.valdanor.tracker.api.report.params.CustomReportParams;
import com.valdanor.pinduoduo.pmm.PMMReport;
import com.valdanor.pinduoduo.pmm.ReportCallback;
import com.valdanor.pinduoduo.pmm.report.SoLoader;

import java.util.HashMap;
import java.util.Map;

public class MonitorServiceImpl implements IMonitorService {
    private static final String TAG = "MonitorServiceImpl";
    private static final int CMT_SUCC_STATUS_CODE = 200;
    /**
     * The flag is set before the callback is installed, so a second init on this instance returns
     * at once.
     */
    private boolean init = false;

    @Override
    public void init(Context context) {
        if (init) {
            return;
        }
        init = true;
        //init pmm here
        PMMReport.getInstance().setCallback(new ReportCallback() {
            @Override
            public String getApp() {
                return "93";
            }

            @Override
            public String getBizSide() {
                return "pinduoduo";
            }

            @Override
            public String getPid() {
                // The id is read from PddApp on every call rather than cached, so later reports
                // pick up a changed id.
                return PddApp.getInstance().getPddId();
            }

            @Override
            public String getUid() {
                // The uid is converted with String.valueOf each time the callback asks for it.
                return String.valueOf(PddApp.getInstance().getUid());
            }

            @Override
            public String getPlatform() {
                return "2";
            }

            // The three tag-filling methods leave the map untouched, so no extra tags are added.
            @Override
            public void fillStaticTags(Map<String, String> map) {
            }

            @Override
            public void fillCustomTags(Map<String, String> map) {
            }

            @Override
            public void fillSceneTags(Map<String, String> map) {
            }

            @Override
            public String getDid() {
                return null;
            }

            @Override
            public String getRatioKey() {
                return null;
            }

            @Override
            public boolean isTestMode() {
                // Test mode follows the host configuration: any non-production environment is
                // reported as test.
                return !HostConfig.isProdEnvironment();
            }

            @Override
            public boolean isBackgroundAllowed() {
                // This callback always answers that background reporting is not allowed.
                return false;
            }

            @Override
            public SoLoader getSoLoader() {
                // None: PMMReport falls back to SoLoader.instance.
                return null;
            }

            @Override
            public String getPathPrefix() {
                return null;
            }
        });

        // After this, TrackerRegistry uses LogServices as its tracker class.
        TrackerRegistry.setTrackerClass(LogServices.class);
    }


    @Override
    public void monitorInc(long id, long metricId) {
        // Counts one occurrence, e.g. monitorInc(10, 3) reports id 10 with the long fields
        // metricId=3 and value=1.
        monitorInc(id, metricId, 1L);
    }

    @Override
    public void dailyMonitorInc(long id, long metricId) {
        dailyMonitorInc(id, metricId, 1L);
    }

    @Override
    public void dailyUserMonitorInc(long id, long metricId) {
        dailyUserMonitorInc(id, metricId, 1L);
    }

    /**
     * The public method with the same name always passes inc = 1.
     */
    private static void dailyUserMonitorInc(long id, long metricId, long inc) {
        Logger2.info(TAG, "dailyUserMonitorInc, groupId : %d, metricId : %d, value : %d", id, metricId, inc);
        // The metric id and the increment travel as long fields under the fixed keys metricId and
        // value.
        Map<String, Long> fields = new HashMap<>();
        fields.put("metricId", metricId);
        fields.put("value", inc);

        // The group id goes in as the report id, and metricId and value travel as long
        // fields.
        CustomReportParams params = new CustomReportParams.CustomReportParamsBuilder().setId(id)
                .setLongFields(fields)
                .build();
        PMMReport.getInstance().report(params);
    }


    private static void dailyMonitorInc(long id, long metricId, long inc) {
        Logger2.info(TAG, "dailyMonitorInc, groupId : %d, metricId : %d, value : %d", id, metricId, inc);
        Map<String, Long> fields = new HashMap<>();
        fields.put("metricId", metricId);
        fields.put("value", inc);

        CustomReportParams params = new CustomReportParams.CustomReportParamsBuilder().setId(id)
                .setLongFields(fields)
                .build();
        PMMReport.getInstance().report(params);
    }


    /**
     * The group id becomes the report id, and the report is handed to the PMMReport singleton that
     * init configured.
     */
    private static void monitorInc(long id, long metricId, long inc) {
        Logger2.info(TAG, "monitorInc, groupId : %d, metricId : %d, value : %d", id, metricId, inc);

        Map<String, Long> fields = new HashMap<>();
        fields.put("metricId", metricId);
        fields.put("value", inc);

        CustomReportParams params = new CustomReportParams.CustomReportParamsBuilder().setId(id)
                .setLongFields(fields)
                .build();
        PMMReport.getInstance().report(params);
    }
}
