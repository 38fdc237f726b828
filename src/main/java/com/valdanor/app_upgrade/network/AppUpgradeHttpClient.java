/*
 * Builds and sends the upgrade check request. checkUpgrade joins the endpoint path to a base URL
 * chosen by the test-environment switch. buildRequestBody assembles a JSON body from the manual
 * flag, the last requested internal number, the caller's parameters and the device ABI list.
 * enqueueRequest then sends it through QuickCall with the caller's callback. Experiment flags are
 * read on each call and decide which body fields appear, so two calls can differ if the flags
 * change between them.
 */
package com.valdanor.app_upgrade.network;

import com.melnodex.tuanzhang.network.host.TestHostConfig;
import android.os.Build;

import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.melnodex.tuanzhang.app.PddApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

public class AppUpgradeHttpClient {

    /**
     * volatile, so the double-checked getInstance publishes a fully constructed instance to other
     * threads.
     */
    private static volatile AppUpgradeHttpClient instance;

    public static AppUpgradeHttpClient getInstance() {
        if (instance == null) {
            synchronized (AppUpgradeHttpClient.class) {
                if (instance == null) {
                    instance = new AppUpgradeHttpClient();
                }
            }
        }
        return instance;
    }

    private AppUpgradeHttpClient() {
    }

    /**
     * A manual trigger marks the call as preempting; method(1) is passed as is. With no callback
     * the call is discarded instead of enqueued, so no response reaches this class.
     */
    private <T> void enqueueRequest(HttpUrl.Builder urlBuilder, ResourceSupplier.JsonBodyBuilder bodyBuilder,
                                    boolean isManuallyTrigger, QuickCall.QuickCallback<T> callback) {
        Logger2.info("Upgrade.AppUpgradeHttpClient", "bodyBuilder: " + bodyBuilder.toString());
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


    /**
     * The callback receives the parsed AppUpgradeInfo. lastReqInternalNo is passed on to
     * buildRequestBody, which decides whether to send it.
     */
    public void checkUpgrade(boolean isManuallyTrigger, Map<String, Object> params,
                             QuickCall.QuickCallback<AppUpgradeInfo> callback, long lastReqInternalNo) {
        // url
        HttpUrl.Builder urlBuilder = HttpUrl.get(getBaseUrl() + "/api/app/v1/upgrade").newBuilder();
        // body
        ResourceSupplier.JsonBodyBuilder bodyBuilder = buildRequestBody(isManuallyTrigger, params, lastReqInternalNo);
        enqueueRequest(urlBuilder, bodyBuilder, isManuallyTrigger, callback);
    }

    /**
     * Public, so the body can be built without sending it. Fields are added in this order: manual,
     * last_req_internal_no, caller parameters, arch_list.
     */
    public ResourceSupplier.JsonBodyBuilder buildRequestBody(boolean isManuallyTrigger,
                                                             Map<String, Object> params,
                                                             long lastReqInternalNo) {
        ResourceSupplier.JsonBodyBuilder bodyBuilder = Foundation.instance().resourceSupplier().newJsonBuilder();
        // 标记是否是用户手动触发
        bodyBuilder.put("manual", isManuallyTrigger ? "1" : "0");
        // last requested internal no
        if (AbTestManager.getInstance().isFlowControl("ab_upgrade_add_last_req_internal_no_53020", true)) {
            long curInternalNo = Foundation.instance().appTools().internalNo();
            Logger2.info("Upgrade.AppUpgradeHttpClient", "curInternalNo:" + curInternalNo + "&lastReqInternalNo:" + lastReqInternalNo);
            // With this second flag on (its default), last_req_internal_no is always sent. With it
            // off, it is sent only when the running build's internal number is not above it:
            // current 100 and last 120 sends 120, while current 130 and last 120 sends nothing.
            if (AbTestManager.getInstance().isFlowControl("ab_upgrade_cancel_last_interal_no_5580", true)) {
                bodyBuilder.put("last_req_internal_no", lastReqInternalNo);
            } else if ((curInternalNo <= lastReqInternalNo)) {
                bodyBuilder.put("last_req_internal_no", lastReqInternalNo);
            }
        }

        // custom dims
        if (params == null || params.isEmpty()) {
            // do nothing
        } else if (AbTestManager.getInstance().isFlowControl("app_upgrade_custom_params_use_json_6050", false)) {
            // This flag nests all caller parameters under one custom_dims key, so they cannot mix
            // with the fields this method writes.
            bodyBuilder.put("custom_dims", params);
        } else {
            // Each entry is written at the top level, in the same key space as manual,
            // last_req_internal_no and arch_list.
            for (Map.Entry<String, Object> param : params.entrySet()) {
                bodyBuilder.put(param.getKey(), param.getValue());
            }
        }

        // arch
        List<String> arches = new ArrayList<>();
        // SUPPORTED_ABIS exists only from API 21. On older devices, or if it is empty, the list
        // falls back to the two legacy fields CPU_ABI and CPU_ABI2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Collections.addAll(arches, Build.SUPPORTED_ABIS);
        }
        if (arches.size() == 0) {
            arches.add(Build.CPU_ABI);
            arches.add(Build.CPU_ABI2);
        }
        bodyBuilder.put("arch_list", arches);
        return bodyBuilder;
    }


    /**
     * Chosen on every call, so an environment switch takes effect on the next request.
     */
    private static String getBaseUrl() {
        // The test environment selects the test host, which the setting tz.test.host (host:port) can point at
        // a server on this machine. The report URL in AppUpgradeReporter does not follow this
        // switch.
        return PddApp.get().isTestEnv() ? "http://" + TestHostConfig.host("upgrade-test.example")
                : "https://upgrade-api.example";
    }

}
