/*
 * Android service whose binder is the Titan native stub. onCreate initialises the TitanNative
 * singleton and caches its stub; if that fails, it schedules an error report ten seconds later on
 * the network thread group. onBind returns the cached stub. When the stub is null and an A/B
 * switch is on, each bind retries initialisation and reports whether the retry produced a stub.
 * onDestroy only logs and does not tear TitanNative down.
 */
package com.valdanor.basiccomponent.titan.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.ErrorReportParams;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

public class ServiceNative extends Service {

    private static final String TAG = "Titan.ServiceNative";

    // titan service 错误上报模块
    private static final int TITAN_SERVICE_ERROR_MODULE = 100222;

    private static final String AB_TITAN_NATIVE_CREATE_RETRY_ENABLE = "ab_titan_native_create_retry_enable_6270";

    /**
     * Stays null while native initialisation has failed, so onBind returns null unless its retry
     * succeeds.
     */
    private ServiceStub stub;

    @Override
    public void onCreate() {
        long startTime = System.currentTimeMillis();
        super.onCreate();
        // TitanNative.onCreate returns true at once when it already holds a context, so a
        // recreated service picks up the existing stub.
        if (TitanNative.getInstance().onCreate(getApplicationContext())) {
            stub = TitanNative.getInstance().getStub();
        } else {
            Logger2.warn(TAG, "TitanNative onCreate error");
            // The report runs 10 seconds later, off the creating thread.
            ThreadPoolManager.getInstance().scheduleGroupTask(ThreadBiz.Network, "ServiceNative#onCreateReport", new Runnable() {
                @Override
                public void run() {
                    Logger2.warn(TAG, "TitanNative onCreate error delay report");
                    ErrorReportParams errorReportParams = new ErrorReportParams.ErrorReportParamsBuilder()
                            .addModule(TITAN_SERVICE_ERROR_MODULE)
                            .addErrorCode(1)
                            .build();
                    TrackerManager
                            .createSink()
                            .recordError(errorReportParams);
                }
            }, 10 * 1000L);
        }
        Logger2.info(TAG, "titan service created, cost:%d", System.currentTimeMillis() - startTime);
    }

    @Override
    public void onDestroy() {
        Logger2.info(TAG, "titan service destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        long startTime = System.currentTimeMillis();
        Logger2.info(TAG, "titan service onBind, stub:%s", stub);
        if (stub == null) {
            // An absent switch counts as off, and then onBind simply returns the null stub.
            if (AbTestManager.getInstance().isFlowControl(AB_TITAN_NATIVE_CREATE_RETRY_ENABLE, false)) {
                if (TitanNative.getInstance().onCreate(getApplicationContext())) {
                    stub = TitanNative.getInstance().getStub();
                } else {
                    Logger2.warn(TAG, "TitanNative onCreate retry error");
                }

                // Example: a retry that leaves stub null reports code 2, and a successful one
                // reports code 3; a report is filed either way.
                int code = 2;
                if (stub != null) {
                    code = 3;
                }
                ErrorReportParams errorReportParams = new ErrorReportParams.ErrorReportParamsBuilder()
                        .addModule(TITAN_SERVICE_ERROR_MODULE)
                        .addErrorCode(code)
                        .build();
                TrackerManager
                        .createSink()
                        .recordError(errorReportParams);
                Logger2.info(TAG, "titan service create retry, cost:%d, stub:%s", System.currentTimeMillis() - startTime, stub);
            }
        }
        return stub;
    }
}
