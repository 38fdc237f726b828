package downloader.core;

import android.util.Log;

/**
 * Log facade of the download engine. Without a delegate it writes to android.util.Log; the app
 * installs one (LogForwarder) that routes every line to its own logger.
 */
public class IrisLog {

    public interface LogDelegate {
        void logError(String tag, String message, Exception e);

        void logInfo(String tag, String message);

        void logDebug(String tag, String message);

        void logWarn(String tag, String message);
    }

    private static volatile LogDelegate delegate;

    public static void setLogDelegate(LogDelegate logDelegate) {
        delegate = logDelegate;
    }

    public static void info(String tag, String message) {
        LogDelegate d = delegate;
        if (d != null) {
            d.logInfo(tag, message);
        } else {
            Log.i(tag, message);
        }
    }

    public static void debug(String tag, String message) {
        LogDelegate d = delegate;
        if (d != null) {
            d.logDebug(tag, message);
        } else {
            Log.d(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        LogDelegate d = delegate;
        if (d != null) {
            d.logWarn(tag, message);
        } else {
            Log.w(tag, message);
        }
    }

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    public static void error(String tag, String message, Exception e) {
        LogDelegate d = delegate;
        if (d != null) {
            d.logError(tag, message, e);
        } else {
            Log.e(tag, message, e);
        }
    }
}
