/*
 * Hands a file system object to native code once; the flag is set only when native init returns
 * true, so a thrown error or a false result lets a later call try again.
 */
package com.valdanor.almighty.ai.file;

import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.logger.Logger2;

public class AlmightyFileJni {
    private static boolean injected;

    public static synchronized void injectFileSystem(AlmightyFileSystem fileSystem) {
        if (!injected) {
            try {
                injected = onInit(fileSystem);
            } catch (Throwable t) {
                Logger2.info("Almighty.AlmightyFileJni", "init", t);
            }

            Logger2.info("Almighty.AlmightyFileJni", "inject %b", injected);
        }
    }

    private static native boolean onInit(AlmightyFileSystem fileSystem);
}
