/*
 * Default provider whose delegate writes straight to android.util.Log. Each getLogDelegate call
 * returns a new stateless anonymous delegate. The plain and format variants drop the call when tag
 * or message is null, and the format variants expand arguments with String.format. The throwable
 * variants need only a tag and replace a null message with an empty string.
 */
package com.valdanor.logger.impl;

import com.valdanor.logger.api.LogDelegate;

public class DefaultLoggerProvider implements LoggerProvider {

    @Override
    public LogDelegate getLogDelegate() {
        // The anonymous delegate has no fields, so the instances allocated per call are
        // interchangeable.
        return new LogDelegate() {
            @Override
            public void verbose(String tag, String logMsg) {
                // A null tag or message skips the entry entirely instead of passing null on to
                // android.util.Log.
                if (tag != null && logMsg != null) {
                    android.util.Log.v(tag, logMsg);
                }
            }

            @Override
            public void verbose(String tag, String logMsg, Object... args) {
                if (tag != null && logMsg != null) {
                    // String.format applies the arguments; for example, ("id=%d", 7) logs "id=7".
                    // A message with no placeholders is logged as is. A placeholder that does not
                    // match its argument throws IllegalFormatException, which propagates up
                    // through Logger2 to the caller.
                    android.util.Log.v(tag, String.format(logMsg, args));
                }
            }

            @Override
            public void verbose(String tag, String logMsg, Throwable e) {
                if (tag != null) {
                    // Only the tag is required here; a null message becomes "" so the throwable's
                    // stack trace is still written.
                    android.util.Log.d(tag, logMsg == null ? "" : logMsg, e);
                }
            }

            @Override
            public void verbose(String tag, Throwable e) {
                if (tag != null) {
                    // With an empty message, the throwable's stack trace is the only content of
                    // the entry.
                    android.util.Log.i(tag, "", e);
                }
            }

            @Override
            public void info(String tag, String logMsg) {
                if (tag != null && logMsg != null) {
                    // Same null guard as the other plain-message variants: nothing is written
                    // unless both tag and message are present.
                    android.util.Log.i(tag, logMsg);
                }
            }

            @Override
            public void info(String tag, String logMsg, Object... args) {
                if (tag != null && logMsg != null) {
                    // Formatting happens only after the null check, so a null format never reaches
                    // String.format.
                    android.util.Log.i(tag, String.format(logMsg, args));
                }
            }

            @Override
            public void info(String tag, String logMsg, Throwable e) {
                if (tag != null) {
                    // A null message is replaced by "" so that only a missing tag suppresses the
                    // entry.
                    android.util.Log.w(tag, logMsg == null ? "" : logMsg, e);
                }
            }

            @Override
            public void info(String tag, Throwable e) {
                if (tag != null) {
                    // Only the throwable is logged, with an empty message.
                    android.util.Log.e(tag, "", e);
                }
            }

            @Override
            public void debug(String tag, String logMsg) {
                if (tag != null && logMsg != null) {
                    // Skipped when tag or message is null, like the verbose and info plain
                    // variants.
                    android.util.Log.d(tag, logMsg);
                }
            }

            @Override
            public void debug(String tag, String logMsg, Object... args) {
                if (tag != null && logMsg != null) {
                    // Formatted with String.format under the same rules and exceptions as the
                    // other format variants.
                    android.util.Log.d(tag, String.format(logMsg, args));
                }
            }

            @Override
            public void debug(String tag, String logMsg, Throwable e) {
                if (tag != null) {
                    // A null message becomes "", so the throwable is logged as long as the tag is
                    // present.
                    android.util.Log.i(tag, logMsg == null ? "" : logMsg, e);
                }
            }

            @Override
            public void debug(String tag, Throwable e) {
                if (tag != null) {
                    // Logs the throwable with an empty message; a null tag skips it.
                    android.util.Log.w(tag, "", e);
                }
            }

            @Override
            public void warn(String tag, String logMsg) {
                if (tag != null && logMsg != null) {
                    // Also receives Logger2.warn(tag, throwable), whose stack trace arrives here
                    // already converted to text.
                    android.util.Log.w(tag, logMsg);
                }
            }

            @Override
            public void warn(String tag, String logMsg, Object... args) {
                if (tag != null && logMsg != null) {
                    // Both warnFormat and Logger2.warn with arguments end up here, so their format
                    // is expanded only at this point.
                    android.util.Log.w(tag, String.format(logMsg, args));
                }
            }

            @Override
            public void warn(String tag, String logMsg, Throwable e) {
                if (tag != null) {
                    // The throwable is passed on as an object, not as text; only a null tag
                    // suppresses the entry.
                    android.util.Log.e(tag, logMsg == null ? "" : logMsg, e);
                }
            }

            @Override
            public void error(String tag, String logMsg) {
                if (tag != null && logMsg != null) {
                    // Every throwable-bearing error call in Logger2 ends up here, its stack trace
                    // already folded into logMsg.
                    android.util.Log.e(tag, logMsg);
                }
            }

            @Override
            public void error(String tag, String logMsg, Object... args) {
                if (tag != null && logMsg != null) {
                    // Formatted with String.format like the other levels; errorFormat and the logE
                    // and e variants with arguments all reach this method.
                    android.util.Log.e(tag, String.format(logMsg, args));
                }
            }
        };
    }
}
