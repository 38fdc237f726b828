package com.melnodex.tuanzhang.app_video.core;

import com.valdanor.pdd_av_foundation.services.v;
import com.valdanor.pinduoduo.executor.n;
import com.valdanor.pinduoduo.executor.o;
import com.valdanor.pinduoduo.executor.p;

public class ThreadBridge implements v {

    /**
     * Messages run on the AVSDK handler thread; each one goes to callback2 and is always reported
     * as handled.
     */
    @Override
    public v.a_2 a(v.b_2 callback2) {
        com.valdanor.pinduoduo.o.j task = com.valdanor.pinduoduo.o.e.a(o.AVSDK)
                .a(msg -> {
                    callback2.a(msg);
                    return true;
                }).a();
        return new TaskHolder(task);
    }

    @Override
    public void a(String taskName, Runnable task) {
        // This posts to the PlayerSdk queue; the other two methods use the AVSDK queue.
        p.b().a(n.PlayerSdk, taskName, task);
    }

    @Override
    public void b(String taskName, Runnable task) {
        p.b().b(o.AVSDK, taskName, task);
    }

    @Override
    public void a(String taskName, Runnable task, long delayMillis) {
        // The task runs after delayMillis on the AVSDK queue.
        p.b().c(o.AVSDK, taskName, task, delayMillis);
    }

    public static class TaskHolder implements v.a_2 {
        private com.valdanor.pinduoduo.o.j task;

        public TaskHolder(com.valdanor.pinduoduo.o.j task) {
            this.task = task;
        }
    }

}
