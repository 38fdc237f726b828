/*
 * Sends upgrade lifecycle events to the report endpoint. report builds a JSON body with the event
 * code and the target build number, internal number and version taken from an AppUpgradeInfo. For
 * InstallOk it adds fallbacks from UpgradeConfig before posting. Only DownloadBegin, when its
 * experiment flag is on, gets a callback that forwards the HTTP code or failure message to
 * UpgradeReport.reportBeginApi; every other event goes to QuickCall without a callback.
 * reportInstalled is a shortcut that describes the running app itself.
 */
package com.valdanor.app_upgrade.network;

import com.melnodex.tuanzhang.network.host.TestHostConfig;
import android.content.Context;
import android.text.TextUtils;

import com.valdanor.app_upgrade.UpgradeConfig;
import com.valdanor.app_upgrade.UpgradeReport;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;

import java.io.IOException;

import okhttp3.HttpUrl;

public class AppUpgradeReporter {
    private static volatile AppUpgradeReporter instance;
    private final Context appContext;

    /**
     * Keeps the application context, so the first caller's Context decides the instance and later
     * arguments are ignored.
     */
    public static AppUpgradeReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (AppUpgradeReporter.class) {
                if (instance == null) {
                    instance = new AppUpgradeReporter(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Public, so callers can also create instances apart from the shared one returned by
     * getInstance.
     */
    public AppUpgradeReporter(Context context) {
        this.appContext = context;
    }

    /**
     * Fills the target fields from the running app; only buildNo comes from the caller.
     */
    public void reportInstalled(int buildNo) {
        AppUpgradeInfo updateInfo = new AppUpgradeInfo();
        updateInfo.buildNo = buildNo;
        updateInfo.internalNo = Foundation.instance().appTools().internalNo();
        updateInfo.version = Foundation.instance().appTools().versionName();
        report(ReportEvent.InstallOk, updateInfo);
    }

    public void report(final ReportEvent event, final AppUpgradeInfo info) {
        // The setting tz.test.host (host:port) points reports at a server on this machine.
        HttpUrl.Builder urlBuilder = HttpUrl.get(TestHostConfig.originOr("https://upgrade-api.example")
                + "/api/app/v1/upgrade/report").newBuilder();
        // body
        ResourceSupplier.JsonBodyBuilder bodyBuilder = Foundation.instance().resourceSupplier().newJsonBuilder();
        // The event code and build number are sent as strings, while to_internal_no goes as a
        // number.
        bodyBuilder.put("code", String.valueOf(event.code))
                .put("to_build_no", String.valueOf(info.buildNo))
                .put("to_internal_no", info.internalNo)
                .put("to_version", info.version);

        // add some params
        if (event.equals(ReportEvent.InstallOk)) {
            // Runs after the base fields are written, so any to_internal_no it writes comes after
            // the one above.
            addInstallParams(bodyBuilder);
        }

        // 仅下载开始事件带回调上报结果
        boolean shouldDirectReport = event.equals(ReportEvent.DownloadBegin) && AbTestManager.getInstance().isFlowControl("ab_app_upgrade_begin_report_5610", true);
        // The flag defaults to true. When the condition fails the callback is null, and
        // enqueueRequest discards the call instead of enqueuing it.
        QuickCall.QuickCallback callback = !shouldDirectReport ? null : new QuickCall.QuickCallback<Void>() {
            @Override
            public void onResponse(HttpQuickResponse<Void> response) {
                // The response code is turned into a string so that success and failure share
                // reportBeginApi's string argument.
                int responseCode = response.getCode();
                UpgradeReport.reportBeginApi(event, info, String.valueOf(responseCode));
            }

            @Override
            public void onFailure(IOException exception) {
                // exception.getMessage() may be null and is passed on unchanged.
                UpgradeReport.reportBeginApi(event, info, exception.getMessage());
            }
        };
        enqueueRequest(urlBuilder, bodyBuilder, false, callback);
    }

    /**
     * A null UpgradeConfig skips all fallbacks. Each fallback applies only when the running app
     * lacks its own value, meaning an empty subtype or an internal number of zero or less. In the
     * second case both internal_no and to_internal_no take the configured value.
     */
    private void addInstallParams(ResourceSupplier.JsonBodyBuilder bodyBuilder) {
        UpgradeConfig config = UpgradeConfig.getInstance();
        if (config == null) {
            return;
        }

        // add sub_type when the app has none
        if (TextUtils.isEmpty(Foundation.instance().appTools().subtype())) {
            bodyBuilder.put("sub_type", config.getUpgradeSubType());
        }

        // add internal_no when the app has none
        if (Foundation.instance().appTools().internalNo() <= 0) {
            bodyBuilder.put("internal_no", config.getUpgradeInternalNo());
            bodyBuilder.put("to_internal_no", config.getUpgradeInternalNo());
        }
    }

    /**
     * Same sending logic as the check client. report always passes false here, so reports never
     * preempt.
     */
    private <T> void enqueueRequest(HttpUrl.Builder urlBuilder, ResourceSupplier.JsonBodyBuilder bodyBuilder,
                                    boolean isManuallyTrigger, QuickCall.QuickCallback<T> callback) {
        QuickCall quickCall = QuickCall.getBuilder(urlBuilder.build().toString())
                .preempt(isManuallyTrigger)
                .setRequestBody(bodyBuilder.build())
                .method(1)
                .build();
        if (callback != null) {
            quickCall.enqueue(callback);
        } else {
            quickCall.discard();
        }
    }
}
