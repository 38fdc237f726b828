/*
 * Turns the callback-based l_2.a call into a blocking one: the callback stores its output and
 * releases a latch, and the caller waits on that latch for at most timeout milliseconds.
 */
package com.valdanor.almighty.ipc;

import cc.suitalk.ipcinvoker.d_2;
import cc.suitalk.ipcinvoker.g_2;
import cc.suitalk.ipcinvoker.l_2;

import com.valdanor.logger.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class IpcSyncInvoker {

    public static <T extends d_2<InputType, ResultType>, InputType, ResultType> ResultType invokeSync(
            String processName, InputType input, Class<T> clazz, int timeout) {
        final CountDownLatch latch = new CountDownLatch(1);
        // Holds at most one result; a null output is not stored, so it reads the same as getting
        // no reply.
        final List<ResultType> outputList = new ArrayList<>(1);

        l_2.a(processName, input, clazz, new g_2<ResultType>() {
            @Override
            public void onCallback(ResultType output) {
                if (output != null) {
                    outputList.add(output);
                }
                latch.countDown();
            }
        });

        try {
            // On timeout or interrupt the method carries on and returns null unless the callback
            // had already stored a result.
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger2.info("Almighty.IPCInvokerLiveCheck", "invokeSyncWithTimeout exception, process: " + processName + ", timeout " + timeout, e);
        }
        if (outputList.size() == 1) {
            return outputList.get(0);
        }
        return null;
    }
}
