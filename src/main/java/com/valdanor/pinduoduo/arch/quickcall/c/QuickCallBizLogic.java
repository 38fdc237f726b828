/*
 * Singleton that implements QuickCallBizDelegate by forwarding every method to a delegate built by
 * reflection from bizDelegateClass. Each method first fetches the delegate through getBizDelegate;
 * when none could be made, methods returning an object give null, getSwitch gives its default and
 * the void methods do nothing. A failed creation is logged and, when an A/B flag allows, reported
 * as an error.
 */
package com.valdanor.pinduoduo.arch.quickcall.c;

import android.os.SystemClock;

import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.QuickCallException;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.net_base.hera.model.HeraModel;
import com.valdanor.pinduoduo.net_base.hera.model.QuickcallOptions;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.ErrorReportParams;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class QuickCallBizLogic implements QuickCallBizDelegate {
    private static QuickCallBizLogic instance;

    /**
     * Static and set at most once, inside getBizDelegate.
     */
    private static QuickCallBizDelegate bizDelegate;
    private static Class<? extends QuickCallBizDelegate> bizDelegateClass;
    /**
     * Volatile so the unlocked check in getBizDelegate sees the flag once another thread sets it;
     * threads that passed that check earlier wait on the lock and then see it set.
     */
    private static volatile boolean reflectAttempted = false;

    /**
     * Double-checked creation under the class lock.
     */
    public static QuickCallBizLogic getInstance(){
        if (instance == null){
            synchronized (QuickCallBizLogic.class){
                if (instance == null){
                    instance = new QuickCallBizLogic();
                }
            }
        }
        return instance;
    }


    /**
     * Creation is tried only once per process: reflectAttempted is set once the attempt ends, so a failed
     * attempt is never repeated and later calls get null.
     */
    public QuickCallBizDelegate getBizDelegate(){
        if (! reflectAttempted){
            // Taken before the lock, so the logged cost also counts any time spent waiting for it.
            long reflectBegin = SystemClock.elapsedRealtime();
            synchronized (this){
                if (! reflectAttempted){
                    try {
                        if (bizDelegate == null) {
                            QuickCallBizDelegate instance = bizDelegateClass.newInstance();
                            if (instance != null) {
                                bizDelegate = instance;
                                long cost = SystemClock.elapsedRealtime() - reflectBegin;
                                Logger2.info("QuickCallBizLogic", "use reflect to create IquickCallBizDelegate,cost:%d", cost);
                            }
                        }

                    } catch (Throwable e) {
                        // The error report is sent only when this A/B flag is on; the info log
                        // below is written either way.
                        if (AbTestManager.getInstance().isFlowControl("ab_enable_report_reflect_throwable_for_C_biz", false)) {
                            // 反射 取不到 QuickCallBizDelegate
                            HashMap<String, String> map = new HashMap<>();
                            map.put("scene", "getIquickCallBizDelegate");
                            map.put("errorMsg", e.getMessage());
                            ErrorReportParams errorReportParams = new ErrorReportParams.ErrorReportParamsBuilder()
                                    .addModule(30308)
                                    .addErrorCode(3)
                                    .setExtras(map)
                                    .build();
                            TrackerManager.createSink().recordError(errorReportParams);
                        }
                        Logger2.info("QuickCallBizLogic", "getIquickCallBizDelegate e:%s", e.getMessage());
                    }
                    // Reached after both success and a caught failure, so no outcome leaves the
                    // attempt open to be repeated.
                    reflectAttempted = true;
                }
            }
        }
        // Warns on every call while no delegate exists, not just the first.
        if (bizDelegate == null){
            Logger2.warn("QuickCallBizLogic", "warnning,iquickCallBizDelegate = null");
        }
        return bizDelegate;
    }

    @Override
    public HttpQuickResponse convertResponse(Response response, Type moedlType, QuickCall quickCall) throws QuickCallException, IOException {
        // Gives null without a delegate, so a null result may mean either no delegate or a null
        // from the delegate.
        QuickCallBizDelegate bizDelegate = getBizDelegate();
        if (bizDelegate != null){
            return bizDelegate.convertResponse(response, moedlType, quickCall);
        }
        return null;
    }

    @Override
    public Call createCall(Request request, QuickcallOptions quickcallOptions) {
        QuickCallBizDelegate bizDelegate = getBizDelegate();
        if (bizDelegate != null){
            return bizDelegate.createCall(request, quickcallOptions);
        }
        return null;
    }

    @Override
    public Call createAltCall(Request request, QuickcallOptions quickcallOptions) {
        QuickCallBizDelegate bizDelegate = getBizDelegate();
        if (bizDelegate != null){
            return bizDelegate.createAltCall(request, quickcallOptions);
        }
        return null;
    }


    @Override
    public void notifyEvent(Object event) {
        QuickCallBizDelegate bizDelegate = getBizDelegate();
        if (bizDelegate != null){
            bizDelegate.notifyEvent(event);
        }
    }

    @Override
    public void recordModel(String inf, HeraModel model) {
        QuickCallBizDelegate bizDelegate = getBizDelegate();
        if (bizDelegate != null){
            bizDelegate.recordModel(inf, model);
        }
    }

    @Override
    public boolean getSwitch(String key, boolean def) {
        QuickCallBizDelegate bizDelegate = getBizDelegate();
        if (bizDelegate != null){
            return bizDelegate.getSwitch(key, def);
        }
        return def;
    }


}
