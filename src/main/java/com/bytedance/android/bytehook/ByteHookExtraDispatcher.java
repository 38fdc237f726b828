/*
 * Holds one delegate found through the router and uses it to push configuration to native code and
 * to pass reports up. syncAll loads the delegate first, then pushes the partial-split task map and
 * the XLog write flag. If no route is registered, both pushes and every report are skipped. The
 * delegate sits in a volatile field, and each method copies it to a local before testing it.
 */
package com.bytedance.android.bytehook;

import com.valdanor.logger.Logger2;
import com.valdanor.router.Router;

import java.util.HashMap;

public class ByteHookExtraDispatcher {

    /**
     * Only loadDelegate writes this, and only while it is still null, so the first delegate found
     * is kept from then on.
     */
    private static volatile IByteHookExtraDelegate sDelegate;

    public static void syncAll() {
        loadDelegate();
        syncPartialSplitConfig();
        syncEnableXLogWrite();
    }

    /**
     * Has no effect once a delegate is set. Calling it again after the route was missing retries
     * the lookup.
     */
    public static void loadDelegate() {
        if (sDelegate == null) {
            if (Router.hasRoute(IByteHookExtraDelegate.KEY)) {
                sDelegate = Router.build(IByteHookExtraDelegate.KEY).getGlobalService(IByteHookExtraDelegate.class);
            } else {
                Logger2.warn("ByteHookExtra", "delegate not register");
            }
        }
    }

    private static void syncPartialSplitConfig() {
        // read the volatile field once
        IByteHookExtraDelegate delegate = sDelegate;
        if (delegate != null) {
            // The delegate getter runs outside the try, so an exception from it reaches syncAll's
            // caller; only the native call is guarded. A null map skips the native call.
            HashMap<String, StPartialSplitTaskConfig> configMap = delegate.getPartialSplitTaskConfig();
            if (configMap != null) {
                try {
                    ByteHookExtraJava2C.setPartialSplitTaskConfig(configMap);
                } catch (Throwable e) {
                    Logger2.error("ByteHookExtra", "setPartialSplitTaskConfig e:%s", e.getMessage());
                }
            }
        }
    }

    private static void syncEnableXLogWrite() {
        IByteHookExtraDelegate delegate = sDelegate;
        if (delegate != null) {
            // As with the split config, only the native setter is inside the try.
            boolean enable = delegate.getEnableXLogWrite();
            try {
                ByteHookExtraJava2C.setEnableXLogWrite(enable);
            } catch (Throwable e) {
                Logger2.error("ByteHookExtra", "setEnableXLogWrite e:%s", e.getMessage());
            }
        }
    }

    public static void reportError(int code, String msg, HashMap<String, String> dimensionMap, HashMap<String, Long> metricsMap) {
        IByteHookExtraDelegate delegate = sDelegate;
        if (delegate != null) {
            delegate.reportError(code, msg, dimensionMap, metricsMap);
        }
    }

    public static void reportMetrics(int type, HashMap<String, String> summaryMap, HashMap<String, String> dimensionMap, HashMap<String, Long> metricsMap) {
        IByteHookExtraDelegate delegate = sDelegate;
        if (delegate != null) {
            delegate.reportMetrics(type, summaryMap, dimensionMap, metricsMap);
        }
    }

}
