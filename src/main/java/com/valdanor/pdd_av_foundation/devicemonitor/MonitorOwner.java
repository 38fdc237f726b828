/*
 * Contract for the object a device monitor refers to, which can be asked to stop its device use.
 */
package com.valdanor.pdd_av_foundation.devicemonitor;

public interface MonitorOwner {
    /**
     * Stops the owner's device use; returns whether something was running.
     */
    boolean stopDevice();
}
