/*
 * Receives per-listener begin and end trace tags and whole-round timings from LifecycleManager.
 */
package com.valdanor.pinduoduo.lifecycle;

import android.app.Activity;

public interface LifecycleTracer {
    void beginTrace(String tag);

    void endTrace(String tag);

    void recordTiming(Activity activity, String tag, long start, long end);
}
