/*
 * Stand-in for mars-xlog's PLog (not served by Maven Central). It keeps the log for real: lines
 * go to DIR/PREFIX_yyyyMMdd.xlog (plain text, one line a record, buffered until appenderFlush or
 * 8 KB), at or above the level set, and to logcat as well when asked. Before
 * initWithDefaultPublicKey it writes to logcat only.
 */
package com.tencent.mars.xlog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PLog {
    private static final Impl IMPL = new Impl();

    public static class Impl {
        private volatile int level = Xlog.LEVEL_VERBOSE;
        private volatile boolean logToLogcat = true;
        private String directory;
        private String prefix;
        private String fileDate;
        private Writer writer;
        private final StringBuilder buffer = new StringBuilder();

        public void setLevel(int level) {
            this.level = level;
        }

        public void setLogToLogcat(boolean enable) {
            logToLogcat = enable;
        }

        synchronized void open(String directory, String prefix) {
            this.directory = directory;
            this.prefix = prefix;
            new File(directory).mkdirs();
        }

        void log(int level, String tag, String message) {
            if (level < this.level) {
                return;
            }
            if (logToLogcat || directory == null) {
                Log.println(Math.min(Log.ASSERT, level + Log.VERBOSE), tag, message);
            }
            if (directory == null) {
                return;
            }
            synchronized (this) {
                Date now = new Date();
                buffer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now))
                        .append(' ').append("VDIWEF".charAt(Math.min(level, 5)))
                        .append('/').append(tag).append(": ").append(message).append('\n');
                if (buffer.length() >= 8192) {
                    flush();
                }
            }
        }

        synchronized void flush() {
            if (directory == null || buffer.length() == 0) {
                return;
            }
            String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            try {
                if (writer == null || !date.equals(fileDate)) {
                    if (writer != null) {
                        writer.close();
                    }
                    writer = new FileWriter(new File(directory, prefix + "_" + date + ".xlog"), true);
                    fileDate = date;
                }
                writer.write(buffer.toString());
                writer.flush();
                buffer.setLength(0);
            } catch (IOException e) {
                Log.e("PLog", "write log failed", e);
            }
        }
    }

    public static Impl getImpl() {
        return IMPL;
    }

    /**
     * Opens the log files PREFIX_yyyyMMdd.xlog in logDir. The public key would encrypt the real
     * xlog's records; these are kept as plain text.
     */
    public static void initWithDefaultPublicKey(Context context, String processName, boolean debug, int mode,
                                                int printFlag, String logDir, String prefix, boolean consoleLog) {
        IMPL.setLogToLogcat(consoleLog);
        IMPL.open(logDir, prefix);
    }

    public static void appenderFlush(boolean isSync) {
        IMPL.flush();
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        if (args.length == 1 && args[0] instanceof Throwable) {
            return format + "  " + stackTrace((Throwable) args[0]);
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }

    private static String stackTrace(Throwable tr) {
        StringWriter sw = new StringWriter();
        tr.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static void v(String tag, String format, Object... args) {
        IMPL.log(Xlog.LEVEL_VERBOSE, tag, format(format, args));
    }

    public static void d(String tag, String format, Object... args) {
        IMPL.log(Xlog.LEVEL_DEBUG, tag, format(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        IMPL.log(Xlog.LEVEL_INFO, tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        IMPL.log(Xlog.LEVEL_WARNING, tag, format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        IMPL.log(Xlog.LEVEL_ERROR, tag, format(format, args));
    }

    public static void i(String tag, Throwable tr) {
        IMPL.log(Xlog.LEVEL_INFO, tag, stackTrace(tr));
    }

    public static void w(String tag, Throwable tr) {
        IMPL.log(Xlog.LEVEL_WARNING, tag, stackTrace(tr));
    }

    public static void e(String tag, Throwable tr) {
        IMPL.log(Xlog.LEVEL_ERROR, tag, stackTrace(tr));
    }
}
