package com.valdanor.pinduoduo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

// A sandbox of its own: the app's pools live for the process, and earlier tests' work may still
// hold their threads.
@Config(instrumentedPackages = {"com.valdanor.pinduoduo.platform.ExecutorTest"})
@RunWith(RobolectricTestRunner.class)
public class ExecutorTest {

    @Test
    public void workTasksRunOffMainAndHandlerTasksKeepTheirDelay() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        AtomicReference<Thread> worker = new AtomicReference<>();
        ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.Tool, "ExecutorTest#work", () -> {
            worker.set(Thread.currentThread());
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), worker.get());

        List<String> order = new ArrayList<>();
        SafeHandler handler = ThreadPoolManager.getInstance().createGroupMainHandler(ThreadBiz.Network);
        Runnable dropped = () -> order.add("dropped");
        handler.postTaskDelayed("ExecutorTest#late", () -> order.add("late"), 200);
        handler.postTask("ExecutorTest#now", () -> order.add("now"));
        handler.postTaskDelayed("ExecutorTest#dropped", dropped, 100);
        handler.removeTask(dropped);

        ShadowLooper.idleMainLooper();
        assertEquals(List.of("now"), order);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertEquals(List.of("now", "late"), order);
        assertFalse(order.contains("dropped"));
    }
}
