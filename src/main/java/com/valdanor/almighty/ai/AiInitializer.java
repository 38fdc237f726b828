/*
 * Hands the host's services to native bindings. It passes the config system, file system and
 * reporter to their JNI classes and initializes the other JNI classes. It then points the common
 * session at an OpenCL program binary cache directory. It returns false only when no host is
 * available; a failure to create the directory or to set the path is logged and still returns
 * true.
 */
package com.valdanor.almighty.ai;

import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.ai.config.AlmightyConfigJni;
import com.valdanor.almighty.ai.cv.AlmightyCvJni;
import com.valdanor.almighty.ai.file.AlmightyFileJni;
import com.valdanor.almighty.ai.listener.AlmightyControlListenerJni;
import com.valdanor.almighty.ai.report.AlmightyReporterJni;
import com.valdanor.almighty.ai.session.AlmightyCommonSessionJni;
import com.valdanor.almighty.ai.storage.AlmightyStorageJni;
import com.valdanor.almighty.path.AlmightyPaths;
import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.platform.PuppetHolder;
import com.valdanor.almighty.util.FileUtils;
import com.valdanor.logger.Logger2;

import java.io.File;

public class AiInitializer {

    public static boolean injectJni() {
        // PuppetHolder setup and start run before the host is read, the same order used in
        // Almighty.getService.
        PuppetHolder.setup();
        PuppetHolder.start();
        AlmightyHost host = Almighty.getAlmighty();
        if (host == null) {
            Logger2.warn("Almighty.AlmightyJniInjector", "almighty is null");
            return false;
        }

        AlmightyConfigJni.init(host.getConfigSystem());
        AlmightyCvJni.init();
        AlmightyFileJni.injectFileSystem(host.getFileSystem());
        AlmightyReporterJni.injectReporter(host.getReporter());
        AlmightyStorageJni.init();
        AlmightyControlListenerJni.init();

        // Appended directly to getAlmightyDir with a trailing separator, so the native side
        // receives a path that ends in File.separator.
        String openclCacheDir = AlmightyPaths.getAlmightyDir() + "opencl_program_binaries" + File.separator;
        if (!FileUtils.createDir(openclCacheDir)) {
            Logger2.warn("Almighty.AlmightyJniInjector", "preloadGpu, create opencl program "
                    + "binary dir failed!");
            // Returns true even here, because the JNI injection above has already run and only the
            // cache directory is skipped.
            return true;
        }
        boolean ret = AlmightyCommonSessionJni.setOpenclBinariesDir(openclCacheDir);
        if (!ret) {
            Logger2.warn("Almighty.AlmightyJniInjector", "set openclProgramBinariesDirPath failed");
        }
        return true;
    }
}
