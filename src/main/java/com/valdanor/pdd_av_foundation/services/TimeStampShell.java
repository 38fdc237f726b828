/*
 * A singleton that reads timestamps from a TimeSource created lazily from
 * ImplRegistry.timeStampImpl.
 */
package com.valdanor.pdd_av_foundation.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TimeStampShell {
    private static volatile TimeStampShell instance;

    @Nullable
    private TimeSource impl;

    private TimeStampShell() {
    }

    @Nullable
    private TimeSource loadImpl() {
        if (ImplRegistry.timeStampImpl != null) {
            try {
                return ImplRegistry.timeStampImpl.newInstance();
            } catch (Exception e) {
                LoggerFacade.getInstance().logWithThrowable("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    @NonNull
    public static TimeStampShell getInstance() {
        if (instance == null) {
            synchronized (TimeStampShell.class) {
                if (instance == null) {
                    instance = new TimeStampShell();
                }
            }
        }

        return instance;
    }

    /**
     * Loading happens inline on each call until an instance exists. When none can be made, the
     * method sends an error code, writes an info line and returns 0L, which callers cannot tell
     * apart from a real reading of zero.
     */
    public long getTimeStamp() {
        if (impl == null) {
            impl = loadImpl();
        }

        if (impl != null) {
            return impl.getTimestamp();
        } else {
            ErrorReporter.reportErrorCode("error_interface_no_impl");
            LoggerFacade.getInstance().info("TimeStampShell", "no impl");
        }

        return 0L;
    }
}
