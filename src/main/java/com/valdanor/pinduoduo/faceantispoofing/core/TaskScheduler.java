/*
 * Gives the face screen two ways to run work. The main-thread methods all share one Handler on the
 * main Looper, and the postTask family sends work to the FAS business thread through
 * HandlerBuilder. The tag arguments are ignored on the main-thread path. remove and removeTask
 * only cancel runnables that were posted to the main Handler, and they match by the same Runnable
 * instance.
 */
package com.valdanor.pinduoduo.faceantispoofing.core;

import android.os.Handler;
import android.os.Looper;

import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.ThreadBiz;

public class TaskScheduler {

    // The face screen's UI steps (prompts, countdown, flash colours, results) run on the main thread.
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void post(String tag, Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void postMainTask(String tag, Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void postDelayed(String tag, Runnable runnable, long time) {
        MAIN.postDelayed(runnable, time);
    }

    public static void remove(Runnable runnable) {
        MAIN.removeCallbacks(runnable);
    }

    public static void removeTask(Runnable runnable) {
        MAIN.removeCallbacks(runnable);
    }

    public static void postTask(String tag, Runnable runnable) {
        // Each call builds a new wrapper for ThreadBiz.FAS, and the tag is forwarded as the task
        // name.
        HandlerBuilder.createWrapper(ThreadBiz.FAS).postNamedTask("FaceAntiSpoofing.ThreadUtils#post", tag, runnable);
    }

    public static void postDelayedTask(String tag, Runnable runnable, long time) {
        HandlerBuilder.createWrapper(ThreadBiz.FAS).postNamedTaskDelayed("FaceAntiSpoofing.ThreadUtils#postDelayed", tag, runnable, time);
    }

    public static void postTask(Runnable runnable) {
        HandlerBuilder.createWrapper(ThreadBiz.FAS).postTask("FaceAntiSpoofing.ThreadUtils#post", runnable);
    }
}
