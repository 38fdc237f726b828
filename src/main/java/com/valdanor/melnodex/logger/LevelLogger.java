/*
 * Acts as a Printer that forwards each message to PLog at the matching level, adds the prefix
 * "TZ-" to its tag, and drops it when its priority is below the stored threshold; the one shared
 * instance is what gets installed as the active printer.
 */
package com.valdanor.melnodex.logger;

import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.logging.Printer;

public class LevelLogger implements Printer {
    public final static LevelLogger instance = new LevelLogger();
    private int level = Log.INFO;

    @Override
    public void print(int priority, String tag, String format, Object... args) {
        // Android priorities rise from VERBOSE (2) to ASSERT (7), so with the threshold at INFO
        // (4) a DEBUG (3) message returns here.
        if(priority < getLevel()) return;
        tag = "TZ-" + tag;
        switch (priority) {
            case Log.VERBOSE:
                PLog.v(tag, format, args);
                break;
            case Log.DEBUG:
                PLog.d(tag, format, args);
                break;
            case Log.INFO:
                PLog.i(tag, format, args);
                break;
            case Log.WARN:
                PLog.w(tag, format, args);
                break;
            case Log.ERROR:
            // ASSERT has no PLog call of its own and is written as an error; any other value
            // reaches default and is dropped.
            case Log.ASSERT:
                PLog.e(tag, format, args);
                break;
            default:
                break;
       }
    }

    public int getLevel() {
        return level;
    }
}
