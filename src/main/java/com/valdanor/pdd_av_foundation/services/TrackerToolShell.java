/*
 * Forwards tracking calls of several shapes to a StatsReporter created lazily from
 * ImplRegistry.trackerToolImpl and cached after the first success: metric maps, counters, event
 * codes, throwables, messages and bundles. Every public method follows the same order: ensureImpl,
 * then forward if an implementation exists, otherwise reportMissingImpl.
 */
package com.valdanor.pdd_av_foundation.services;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Singleton front for StatsReporter. ErrorReporter sends its error codes through this class, so
 * the missing-impl path here must not feed back into reporting.
 */
public class TrackerToolShell {
    private static volatile TrackerToolShell instance;

    /**
     * This stays null while instantiation fails, and each tracking call retries the load.
     */
    @Nullable
    private StatsReporter impl;

    private TrackerToolShell() {
    }

    @NonNull
    public static TrackerToolShell getInstance() {
        if (instance == null) {
            synchronized (TrackerToolShell.class) {
                if (instance == null) {
                    instance = new TrackerToolShell();
                }
            }
        }

        return instance;
    }

    /**
     * Instantiation failures are logged through LoggerFacade, not through this class's own
     * tracking methods.
     */
    @Nullable
    private StatsReporter loadImpl() {
        if (ImplRegistry.trackerToolImpl != null) {
            try {
                return ImplRegistry.trackerToolImpl.newInstance();
            } catch (Exception e) {
                LoggerFacade.getInstance().logWithThrowable("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    private void ensureImpl() {
        if (impl == null) {
            impl = loadImpl();
        }
    }

    /**
     * Uses its own code, which ErrorReporter.reportErrorCode drops. Reporting the generic code
     * here would call trackCode again, find no impl again, and recurse without end.
     */
    private void reportMissingImpl() {
        ErrorReporter.reportErrorCode("error_interface_no_track_impl");
        LoggerFacade.getInstance().info("TrackerToolShell", "no impl");
    }

    /**
     * This goes to reportMetrics. The two maps are passed by reference, and this method does not
     * copy them.
     */
    public void trackEvent(long eventId, Map<String, String> tags, Map<String, Float> values) {
        ensureImpl();

        if (this.impl != null) {
            this.impl.reportMetrics(eventId, tags, values);
        } else {
            reportMissingImpl();
        }
    }

    /**
     * This takes the same arguments as trackEvent but sends them to reportCounters.
     */
    public void trackCounter(long eventId, Map<String, String> tags, Map<String, Float> values) {
        ensureImpl();

        if (this.impl != null) {
            impl.reportCounters(eventId, tags, values);
        } else {
            reportMissingImpl();
        }
    }

    /**
     * The three typed maps, holding Strings, Longs and Floats, go to reportMetricsWithLong in the
     * order given.
     */
    public void trackMetrics(long eventId, Map<String, String> stringMetrics, Map<String, Long> intMetrics, Map<String, Float> floatMetrics) {
        ensureImpl();

        if (this.impl != null) {
            this.impl.reportMetricsWithLong(eventId, stringMetrics, intMetrics, floatMetrics);
        } else {
            reportMissingImpl();
        }
    }

    /**
     * Trace with no implementation: ErrorReporter sends "error_interface_no_impl" here as
     * trackCode(30518, ...), which reaches reportMissingImpl. That reports
     * "error_interface_no_track_impl", ErrorReporter drops it without calling back, and the chain
     * ends after one extra step.
     */
    public void trackCode(int eventCode, String value) {
        ensureImpl();

        if (this.impl != null) {
            this.impl.reportEvent(eventCode, value);
        } else {
            reportMissingImpl();
        }
    }

    /**
     * This is the target of ErrorReporter.reportException.
     */
    public void trackThrowable(Throwable error) {
        ensureImpl();

        if (this.impl != null) {
            this.impl.reportError(error);
        } else {
            reportMissingImpl();
        }
    }

    public void trackMessage(String message) {
        ensureImpl();

        if (this.impl != null) {
            this.impl.reportMessage(message);
        } else {
            reportMissingImpl();
        }
    }

    /**
     * The bundle is passed on as it is; this class neither reads it nor copies it.
     */
    public void trackBundle(Bundle bundle) {
        ensureImpl();

        if (this.impl != null) {
            this.impl.reportBundle(bundle);
        } else {
            reportMissingImpl();
        }
    }
}
