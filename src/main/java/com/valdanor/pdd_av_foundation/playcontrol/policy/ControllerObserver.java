/*
 * Registers itself with the performance-monitor singleton as soon as it is built and stays
 * registered until unregister is called. It holds the play controller weakly. It keeps two flags
 * that are only set and read through its own accessors, and it reports host readiness from the
 * shared common shell's completion state.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.PerfMonitorService;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;

import java.lang.ref.WeakReference;

public class ControllerObserver implements PerfMonitorService.PerfCallback {

    private final String logTag = hashCode() + "";
    private WeakReference<InnerPlayController> controllerRef;
    private boolean active = false;
    private boolean suspended = false;

    public ControllerObserver(InnerPlayController controller) {
        this.controllerRef = new WeakReference<>(controller);
        // Registration in the constructor keeps this object reachable from the singleton until
        // unregister runs.
        PerfMonitorShell.getInstance().addCallback(this);
    }

    public void unregister() {
        PerfMonitorShell.getInstance().removeCallback(this);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Delegates directly. No state of this object affects the result.
     */
    public boolean isHostReady() {
        return AVCommonShell.getInstance().isCompleted();
    }

}
