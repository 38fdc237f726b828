/*
 * Passes log calls to Logger2 according to the android.util.Log level. ASSERT is logged as an
 * error, and a level outside VERBOSE to ASSERT matches no case and is dropped with no output.
 */
package com.valdanor.pinduoduo.ipc.invoker;

import android.util.Log;

import com.valdanor.logger.Logger2;

public class IpcLogBridge implements cc.suitalk.ipcinvoker.n.a.a_2 {
    @Override
    public void a(int level, String group, String message, Object... args) {
        switch (level) {
            case Log.VERBOSE:
                Logger2.verbose(group, message, args);
                break;
            case Log.DEBUG:
                Logger2.debug(group, message, args);
                break;
            case Log.INFO:
                Logger2.info(group, message, args);
                break;
            case Log.WARN:
                Logger2.warn(group, message, args);
                break;
            case Log.ERROR:
                Logger2.error(group, message, args);
                break;
            case Log.ASSERT:
                Logger2.error(group, message, args);
                break;
        }
    }
}
