package com.valdanor.pdd_av_foundation.pddplayerkit.extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class NetworkEventProducer extends EventProducer {

    private Context context;
    private Handler handler;
    private NetChangeBroadcastReceiver receiver;


    /**
     * receiver is cleared only after a successful unregister, so a later call skips the work. An
     * exception, such as unregistering a receiver that was never registered, is caught and
     * printed, and receiver is left set.
     */
    private void unregisterReceiver() {
        try {
            if (context != null && receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Debounces connectivity broadcasts: it runs task on handler one second after the last change
     * in a burst.
     */
    public static class NetChangeBroadcastReceiver extends BroadcastReceiver {
        private Runnable task;
        private Handler handler;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each CONNECTIVITY_CHANGE drops the pending run and posts a new one. Changes at 0 ms,
            // 400 ms and 900 ms therefore lead to a single run at 1900 ms.
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                // debounce connectivity changes
                handler.removeCallbacks(task);
                handler.postDelayed(task, 1000);
            }
        }

        public void cancelPending() {
            handler.removeCallbacks(task);
        }
    }

    @Override
    public void release() {
        // Releasing does the same work as stopping.
        stop();
    }

    @Override
    public void stop() {
        if (receiver != null) {
            // Pending runs are cancelled before unregistering, because unregisterReceiver sets
            // receiver to null.
            receiver.cancelPending();
        }
        unregisterReceiver();
        if (handler != null) {
            // Clears queued messages whose what is 100 on the producer's own handler.
            handler.removeMessages(100);
        }
    }
}
