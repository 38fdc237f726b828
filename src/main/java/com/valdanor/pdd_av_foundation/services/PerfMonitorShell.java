/*
 * A singleton that forwards to a PerfMonitorService created lazily from
 * ImplRegistry.perfMonitorImpl. Unlike the other shells, it makes no missing-impl report. With no
 * implementation, registration calls do nothing, boolean queries return false and object queries
 * return null, all without an error code or a log line. Loading is retried on each call for as
 * long as no instance exists.
 */
package com.valdanor.pdd_av_foundation.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PerfMonitorShell {
    private static volatile PerfMonitorShell instance;
    
    @Nullable private PerfMonitorService impl;
    
    private PerfMonitorShell() {}
    
    public static PerfMonitorShell getInstance() {
        if (instance == null) {
            synchronized (PerfMonitorShell.class) {
                if (instance == null) {
                    instance = new PerfMonitorShell();
                }
            }
        }
        return instance;
    }
    
    @Nullable
    private PerfMonitorService loadImpl() {
        if (ImplRegistry.perfMonitorImpl != null) {
            try {
                return ImplRegistry.perfMonitorImpl.newInstance();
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
    
    public void addListener(@NonNull PerfMonitorService.PerfListener listener) {
        ensureImpl();
        if (impl != null) {
            impl.addListener(listener);
        }
    }
    
    /**
     * A callback added while no implementation exists is not stored, so it never receives events
     * from an implementation that loads later.
     */
    public void addCallback(PerfMonitorService.PerfCallback callback) {
        ensureImpl();
        if (impl != null) {
            impl.addCallback(callback);
        }
    }
    
    public void removeCallback(PerfMonitorService.PerfCallback callback) {
        ensureImpl();
        if (impl != null) {
            impl.removeCallback(callback);
        }
    }
    
    /**
     * When impl is null, this short-circuits to false without calling anything.
     */
    public boolean isEnabled() {
        ensureImpl();
        return impl != null && impl.isEnabled();
    }

    public boolean isPaused() {
        ensureImpl();
        return impl != null && impl.isPaused();
    }
    
    /**
     * The result can be null both when no implementation exists and when the implementation itself
     * returns null.
     */
    public PerfMonitorService.PerfValue getValue() {
        ensureImpl();
        return impl != null ? impl.getValue() : null;
    }
    
    public PerfMonitorService.PerfSnapshot getSnapshot() {
        ensureImpl();
        return impl != null ? impl.getSnapshot() : null;
    }
    
    public boolean isDebugMode() {
        ensureImpl();
        return impl != null && impl.isDebugMode();
    }
    
    public String getLabel() {
        ensureImpl();
        return impl != null ? impl.getLabel() : null;
    }
}
