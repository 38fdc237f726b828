/*
 * Decides whether CMT initialization may run in this process, blocking it once the most recent
 * crashes all point at the CMT native library. isAllowInit computes the verdict once per instance
 * and caches it. A block is also written to a per-process KV store, so later launches stay blocked
 * without rechecking crashes, and it is reported once through the tracker.
 */
package com.valdanor.pinduoduo.pmm.report;

import com.valdanor.kv.KvManager;
import com.valdanor.kv.KvProvider;
import com.valdanor.logger.Logger2;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.pinduoduo.apm.crash.core.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import android.app.PddActivityThread;
import com.valdanor.pinduoduo.pmm.config.PddReportConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CMT崩溃异常管理，处理初始化期间发生崩溃的逻辑
 */
public class CrashManager {

    private static volatile CrashManager instance;

    private boolean allowInit = true;
    private boolean checked = false;

    private static class InstanceHolder {
        static final CrashManager instance = new CrashManager();
    }

    public static CrashManager getInstance() {

        if (instance == null) {
            instance = InstanceHolder.instance;
        }
        return instance;
    }

    /**
     * CMT初始化期间是否允许执行，防止多次崩溃导致CMT无限次crash
     */
    public boolean isAllowInit() {

        // Caches the first result, so later changes to the config or crash history are not seen by
        // this instance.
        if (!checked) {
            allowInit = checkAllowInit();
            checked = true;
        }
        return allowInit;
    }

    public boolean checkAllowInit() {

        try {
            KvProvider.KvEditor kv = KvManager.getInstance().createKV(getCrashKvName(), false);
            // A stored false short-circuits the check; nothing here writes true back.
            if (!kv.getBoolean("isAllowInit", true)) {
                return false;
            }

            int crashLimit = PddReportConfiguration.getInstance().getCrashLimit();
            String crashKeyword = PddReportConfiguration.getInstance().getCrashKeyword();
            List<ExceptionBean> exceptionBeanList = CrashPlugin.getInstance().getExceptionBeans(crashLimit);
            // Requires exactly crashLimit records; for example, with limit 2 a single recorded
            // crash still allows init.
            if (exceptionBeanList == null || exceptionBeanList.size() != crashLimit) {
                return true;
            }

            for (ExceptionBean exceptionBean : exceptionBeanList) {

                // One crash stack without the keyword is enough to allow init, so all crashLimit
                // stacks must contain it to block.
                if (!exceptionBean.getCrashStacks().contains(crashKeyword)) {
                    return true;
                }
            }
            kv.putBoolean("isAllowInit", false);
            reportDowngrade(crashLimit, exceptionBeanList.get(0).getExceptionInfo());
            return false;
        } catch (Throwable e) {
            Logger2.error("PddReport.CrashManager", "isAllowInit throw:" + e);
        }
        // Any failure while reading the KV store or the crash data errs toward allowing init.
        return true;
    }

    private String getCrashKvName() {

        String processName = PddActivityThread.currentProcessName();
        if (processName != null) {
            // "app:push" gives BC_CMTCrash-push; a name with no colon, or with more than one, uses
            // the main key.
            String[] processes = processName.split(":");
            if (processes.length == 2) {
                return "BC_CMTCrash-" + processes[1];
            }
        }
        return "BC_CMTCrash-main";
    }

    private void reportDowngrade(int crashCount, String macroStack) {

        Map<String, String> params = new HashMap<>();
        params.put("cmtCrashCount", String.valueOf(crashCount));
        params.put("exceptionInfo", macroStack);
        TrackerManager.createBuilder().setCount(30200).setPageId(-6).setUserId("init crash reach limit, downgrade").setTags(params).send();
    }
}
