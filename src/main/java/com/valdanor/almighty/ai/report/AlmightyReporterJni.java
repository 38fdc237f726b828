/*
 * Passes the reporter to native code once. The flag is set only when native init returns true, so
 * an exception or a false result lets a later call retry, and synchronized stops two threads from
 * initializing at the same time.
 */
package com.valdanor.almighty.ai.report;

import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.logger.Logger2;

public class AlmightyReporterJni {
    private static boolean injected;

    public static synchronized void injectReporter(AlmightyReporter reporter) {
        if (!injected) {
            try {
                injected = onInit(reporter);
            } catch (Throwable t) {
                Logger2.info("Almighty.AlmightyReporterJni", "init", t);
            }

            Logger2.info("Almighty.AlmightyReporterJni", "inject %b", injected);
        }
    }

    private static native boolean onInit(AlmightyReporter reporter);
}
