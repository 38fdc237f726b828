// Stand-in for the native crash catcher (package pcrash, not served; its native signal handlers can't
// load on this machine). init keeps the parameters and answers that the native handler is not
// installed; Java crashes are still caught by the app's own UncaughtExceptionHandler.
package pcrash;

import android.content.Context;

public class m {
    /** The init result when the native library can't be loaded. */
    public static final int ERROR_LOAD_LIBRARY = -2;

    private static volatile a_2 params;

    /** Called once the app is initialised; with no native handler there is nothing to flush. */
    public static void a() {
    }

    /** Installs the native crash and ANR handlers: here only the parameters are kept. */
    public static int a(Context context, a_2 parameters) {
        params = parameters;
        return ERROR_LOAD_LIBRARY;
    }

    /** The parameters of init. */
    public static class a_2 {
        String appVersion;
        String tombstoneDir;
        String processName;
        boolean anrEnabled;
        e logger;
        f fileCallback;
        h sigQuitCallback;
        i customDataProvider;

        public a_2 b(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public a_2 b(e logger) {
            this.logger = logger;
            return this;
        }

        public a_2 c(String tombstoneDir) {
            this.tombstoneDir = tombstoneDir;
            return this;
        }

        public a_2 a(boolean anrEnabled) {
            this.anrEnabled = anrEnabled;
            return this;
        }

        public a_2 a(h callback) {
            this.sigQuitCallback = callback;
            return this;
        }

        public a_2 a(e logger) {
            this.logger = logger;
            return this;
        }

        public a_2 a(f callback) {
            this.fileCallback = callback;
            return this;
        }

        public a_2 a(i provider) {
            this.customDataProvider = provider;
            return this;
        }

        public a_2 a(String processName) {
            this.processName = processName;
            return this;
        }
    }
}
