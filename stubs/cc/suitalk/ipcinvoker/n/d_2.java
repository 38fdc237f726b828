// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): the invoker's log, written to the
// host's sink (android.util.Log when none is set) at or above the configured level.
package cc.suitalk.ipcinvoker.n;

import android.util.Log;

import cc.suitalk.ipcinvoker.a.g;

public class d_2 {
    /** Info. */
    public static void a(String tag, String format, Object... args) {
        log(Log.INFO, tag, format, args);
    }

    /** Warn. */
    public static void c(String tag, String format, Object... args) {
        log(Log.WARN, tag, format, args);
    }

    private static void log(int level, String tag, String format, Object... args) {
        g settings = g.current;
        if (settings == null || settings.logger == null) {
            Log.println(level, tag, args == null || args.length == 0 ? format : String.format(format, args));
        } else if (level >= settings.logLevel) {
            settings.logger.a(level, tag, format, args);
        }
    }
}
