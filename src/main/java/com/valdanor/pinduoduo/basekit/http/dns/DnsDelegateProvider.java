/*
 * Gives the HTTP DNS code one shared DnsDelegate through getInstance, passing getIpMode and
 * getSeed on to a delegate created from implClass. If no delegate can be created, each call falls
 * back to a new NoopDnsDelegate, and the failure is reported to the tracker at most once per
 * process.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import com.valdanor.logger.Logger2;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.ErrorReportParams;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 提供 DnsDelegate 实现，实现类无法创建时回退到空实现
 */

public class DnsDelegateProvider implements DnsDelegate {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile DnsDelegateProvider instance = null;
    private Class<? extends DnsDelegate> implClass = null;
    /**
     * Static, so the error report is sent once per process.
     */
    private static final AtomicBoolean loggedFailure = new AtomicBoolean(false);

    private DnsDelegate delegate;

    private DnsDelegateProvider() {
    }

    public static DnsDelegateProvider getInstance() {
        if (null == instance) {
            synchronized (DnsDelegateProvider.class) {
                if (null == instance) {
                    instance = new DnsDelegateProvider();
                }
            }
        }
        return instance;
    }

    private DnsDelegate createDelegate() {
        String errorMsg = "implCls is null";
        if (this.implClass != null) {
            try {
                // Needs a public no-arg constructor in the implementation class.
                return implClass.newInstance();
            } catch (Throwable e) {
                errorMsg = e.getMessage();
                Logger2.error("DnsDelegateProvider", "e:%s", e.getMessage());
            }
        }

        if (loggedFailure.compareAndSet(false, true)) {
            HashMap<String, String> tags = new HashMap<>();
            tags.put("scene", "IDnsDelegate");
            tags.put("errorMsg", errorMsg);
            TrackerManager.createSink().recordError(new ErrorReportParams.ErrorReportParamsBuilder().addModule(30045).addErrorCode(60001).setExtras(tags).build());
        }
        Logger2.error("DnsDelegateProvider", "DnsDelegateProvider impl is null");
        return null;
    }

    /**
     * Only a non-null delegate is cached. After a failure, every call tries createDelegate again
     * and logs an error, but loggedFailure allows only one tracker report.
     */
    private DnsDelegate getDelegate() {
        DnsDelegate tmp = delegate;
        if (tmp == null) {
            tmp = createDelegate();
            delegate = tmp;
        }
        if (tmp != null) {
            return tmp;
        }

        return new NoopDnsDelegate();
    }

    public static class NoopDnsDelegate implements DnsDelegate {
        public NoopDnsDelegate() {
        }

        /**
         * Returns 0, not 2, so DnsConfigInfo builds no IPv6 request URLs.
         */
        @Override
        public int getIpMode() {
            return 0;
        }

        @Override
        public String getSeed() {
            return "";
        }
    }

    @Override
    public int getIpMode() {
        return getDelegate().getIpMode();
    }

    @Override
    public String getSeed() {
        return getDelegate().getSeed();
    }
}
