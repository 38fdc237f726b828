package com.valdanor.pinduoduo.faceantispoofing.core;

import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.ThreadBiz;

public class TaskScheduler {

    public static void postTask(String tag, Runnable runnable) {
        HandlerBuilder.createWrapper(ThreadBiz.FAS).postTask("FaceAntiSpoofing.ThreadUtils#post", tag, runnable);
    }

    public static void postDelayedTask(String tag, Runnable runnable, long time) {
        HandlerBuilder.createWrapper(ThreadBiz.FAS).postTask("FaceAntiSpoofing.ThreadUtils#postDelayed", tag, runnable, time);
    }

    public static void postTask(Runnable runnable) {
        HandlerBuilder.createWrapper(ThreadBiz.FAS).postTask(runnable);
    }
}
