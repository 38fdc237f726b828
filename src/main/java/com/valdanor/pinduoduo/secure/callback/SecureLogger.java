package com.valdanor.pinduoduo.secure.callback;

/**
 * Where the secure module logs; the app hands in its logger.
 */
public final class SecureLogger {
    private SecureLogger() {
    }

    public interface Listener {
        void info(String cls, String msg, Object... args);

        void info(String cls, String msg);

        void warn(String cls, String msg);

        void warn(String cls, String msg, Object... args);

        void error(String cls, String msg, Object... args);

        void debug(String cls, String msg, Object... args);
    }
}
