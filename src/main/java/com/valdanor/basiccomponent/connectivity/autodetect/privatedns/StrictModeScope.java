/*
 * Temporarily replaces the process-wide StrictMode VM policy with the lax one and puts the saved
 * policy back on close. This lets a try-with-resources block bound the relaxed section.
 */
package com.valdanor.basiccomponent.connectivity.autodetect.privatedns;

import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.os.StrictMode.VmPolicy;

import java.io.Closeable;

public final class StrictModeScope implements Closeable {
    private final ThreadPolicy threadPolicy;
    private final VmPolicy vmPolicy;

    private StrictModeScope(ThreadPolicy threadPolicy, VmPolicy vmPolicy) {
        this.threadPolicy = threadPolicy;
        this.vmPolicy = vmPolicy;
    }

    private StrictModeScope(VmPolicy vmPolicy) {
        this(null, vmPolicy);
    }

    /**
     * Reads the current VM policy before installing LAX, so close() restores that policy rather
     * than a default. The scope holds no thread policy, so close() leaves the thread policy
     * untouched.
     */
    public static StrictModeScope relaxVmPolicy() {
        VmPolicy previousVmPolicy = StrictMode.getVmPolicy();
        StrictMode.setVmPolicy(VmPolicy.LAX);
        return new StrictModeScope(previousVmPolicy);
    }

    @Override
    public void close() {
        // Each saved policy is reapplied only when present, and calling close twice just reapplies
        // the same saved policy.
        if (threadPolicy != null) {
            StrictMode.setThreadPolicy(threadPolicy);
        }
        if (vmPolicy != null) {
            StrictMode.setVmPolicy(vmPolicy);
        }
    }
}
