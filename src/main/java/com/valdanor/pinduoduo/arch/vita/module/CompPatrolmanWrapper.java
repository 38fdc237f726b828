/*
 * Wraps another CompPatrolman. startPatrol runs the wrapped patrol first and then, when the AB
 * switches allow, posts a background task that after 20 seconds reports the meta info of each V3
 * component held by MetaInfoDataCenter. Each report sends the component id, its default version
 * and whether it hits V3, through the shared Vita reporter.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.V3RequestCompInfo;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaAB;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.ThreadBiz;

import java.util.HashMap;
import java.util.Map;

public class CompPatrolmanWrapper implements CompPatrolman {

    private static final String TAG = "Vita.CompPatrolmanWrapper";

    private CompPatrolman defaultCompPatrolman;

    public CompPatrolmanWrapper(CompPatrolman defaultCompPatrolman) {
        this.defaultCompPatrolman = defaultCompPatrolman;
    }

    @Override
    public void startPatrol() {
        this.defaultCompPatrolman.startPatrol();
        delayReportV3CompMetaInfo();
    }


    /**
     * Returns without posting unless both patrolReportMetaInfo and pull-push client fetch are
     * enabled; these checks run when startPatrol is called, not when the task fires.
     */
    private void delayReportV3CompMetaInfo() {
        if (!VitaAB.patrolReportMetaInfo()) {
            return;
        }
        if (!ABUtils.enablePullPushVitaClientFetch() && !ABUtils.enablePullPushVitaClientFetch()) {
            return;
        }

        HandlerBuilder.createBackgroundWrapper(ThreadBiz.BS).postDelayed("CompPatrolmanWrapper#delayReportV3CompMetaInfo", new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "reportV3CompMetaInfo");
                // The meta info is read when the task fires, 20 s later, so components registered
                // in between are included.
                for (V3RequestCompInfo info : MetaInfoDataCenter.getInstance().getAllMetaInfo()) {
                    report(info);
                }
            }
        }, 20000L);
    }

    private void report(V3RequestCompInfo info) {
        Map<String, String> eventInfo = new HashMap<>();
        eventInfo.put("compId", info.getCompId());
        eventInfo.put("compVersion", info.getDefaultVersion());
        // The flag is sent as the string "true" or "false".
        eventInfo.put("isV3Update", String.valueOf(V3CompUtils.isCompHitV3(info.getCompId())));
        VitaContext.getVitaReporter().onReport(90100L, eventInfo, null, null, null);
    }
}
