/*
 * Listens for system volume-change broadcasts and forwards changes for stream type 3 to one
 * listener. The receiver only holds the observer weakly, and it reads the listener each time a
 * broadcast arrives.
 */
package com.valdanor.pdd_av_foundation.playcontrol.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valdanor.pdd_av_foundation.services.TaskExecutorShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.lang.ref.WeakReference;

public class VolumeChangeObserver {
    private VolumeChangeListener listener;
    private final Context context;

    public interface VolumeChangeListener {
        void onVolumeChanged();
    }

    public VolumeChangeObserver(Context context) {
        this.context = context;
    }

    public void setListener(VolumeChangeListener listener) {
        this.listener = listener;
    }

    public void register() {
        // Each call creates and registers its own receiver, so calling register twice delivers
        // each change twice.
        final VolumeBroadcastReceiver receiver = new VolumeBroadcastReceiver(this);
        final IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        // Registration runs later on a compute task, so changes that happen right after register
        // returns may not be delivered yet.
        TaskExecutorShell.getInstance().postComputeTask("VolumeChangeObserver#registerReceiver", new Runnable() {
            @Override
            public void run() {
                context.registerReceiver(receiver, filter);
            }
        });
    }

    private static class VolumeBroadcastReceiver extends BroadcastReceiver {
        /**
         * The weak reference keeps the registered receiver from holding the observer in memory;
         * once the observer is collected, broadcasts are ignored.
         */
        private final WeakReference<VolumeChangeObserver> observerRef;

        public VolumeBroadcastReceiver(VolumeChangeObserver observer) {
            this.observerRef = new WeakReference<>(observer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts whose stream-type extra is 3 pass; when the extra is missing, the
            // default -1 rejects the broadcast.
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())
                    && intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == 3) {
                VolumeChangeObserver observer = observerRef.get();
                if (observer != null) {
                    PlayerLogger.i("VolumeChangeObserver", "", "volume change");
                    // The listener is read when the broadcast arrives, so one set after register()
                    // still receives changes, and a null listener means the change is dropped.
                    if (observer.listener != null) {
                        observer.listener.onVolumeChanged();
                    }
                }
            }
        }
    }
}
