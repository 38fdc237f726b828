/*
 * Wraps native library loading; the shared default instance calls System.loadLibrary and remembers
 * success. Failures are retried on the next call, while one success makes every later call return
 * true, whatever the name.
 */
package com.valdanor.pinduoduo.pmm.report;

import com.valdanor.logger.Logger2;

public interface SoLoader {

    SoLoader instance = new SoLoader() {

        boolean loaded = false;

        @Override
        public boolean loadLibrary(String libName) {

            if (loaded) {
                return loaded;
            }
            try {
                System.loadLibrary(libName);
                loaded = true;
            } catch (Throwable e) {
                Logger2.error("PddReport.ISoLoader", "load so throw " + e.getMessage());
            }
            return loaded;
        }
    };

    boolean loadLibrary(String libName);
}
