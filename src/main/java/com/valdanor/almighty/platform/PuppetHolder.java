/*
 * Creates one Puppet from a registered class and drives it through setup and then start, each
 * completing at most once per process. If setPuppetClass has not been called, no instance exists,
 * and both steps log an error and return. Double-checked locking on the class lock keeps
 * concurrent callers from creating two instances or repeating a step. A failed step leaves its
 * flag false, so the next call retries it.
 */
package com.valdanor.almighty.platform;

import com.valdanor.logger.Logger2;

public class PuppetHolder {

    /**
     * Read only under the class lock in getPuppet; a class set after a call that found none is
     * picked up by the next call.
     */
    private static Class<? extends Puppet> puppetClass;

    private static volatile Puppet puppet;
    private static volatile boolean setupDone;
    private static volatile boolean started;

    public static void setPuppetClass(Class<? extends Puppet> clazz) {
        PuppetHolder.puppetClass = clazz;
    }

    public static Puppet getPuppet() {
        if (puppet != null) {
            return puppet;
        }
        synchronized (PuppetHolder.class) {
            if (puppet != null) {
                return puppet;
            }
            Class<? extends Puppet> clazz = puppetClass;
            if (clazz == null) {
                return puppet;
            }
            try {
                // newInstance needs an accessible no-argument constructor; if it throws, the error
                // is logged, puppet stays null, and a later call tries again.
                puppet = clazz.newInstance();
            } catch (Exception e) {
                Logger2.info("Almighty.AlmightyInit", "getPuppet", e);
            }
        }
        return puppet;
    }

    public static void setup() {
        if (setupDone) {
            return;
        }
        synchronized (PuppetHolder.class) {
            if (setupDone) {
                return;
            }
            Puppet puppet = getPuppet();
            if (puppet == null) {
                Logger2.error("Almighty.AlmightyInit", "try to setup, not found puppet impl");
                return;
            }
            if (!puppet.setup()) {
                Logger2.error("Almighty.AlmightyInit", "try to setup, failed!");
                return;
            }
            setupDone = true;
        }
    }

    public static void start() {
        if (started) {
            return;
        }
        // start does nothing, without logging, until setup has succeeded.
        if (!setupDone) {
            return;
        }
        synchronized (PuppetHolder.class) {
            if (started) {
                return;
            }
            Puppet puppet = getPuppet();
            if (puppet == null) {
                Logger2.error("Almighty.AlmightyInit", "try to start, not found puppet impl");
                return;
            }
            // A failed start is logged only as a warning and leaves started false, so a later call
            // retries.
            if (!puppet.start()) {
                Logger2.warn("Almighty.AlmightyInit", "try to start, failed!");
                return;
            }
            started = true;
        }
    }

}
