/*
 * Carries config events to a ListenerManager, either directly through runConsumer or over a
 * broadcast. sendConsumerBroadcast puts a ConfigConsumer into an Intent extra under this app's
 * action. EventReceiver unparcels it and calls runConsumer, which runs accept against the manager
 * given at construction.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;
import com.valdanor.pinduoduo.arch.config.mango.gray.BroadcastUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

public class EventDispatcher {

    private final Application application;
    private final ListenerManager config;
    private final String receiverAction;

    /**
     * Each event is a Parcelable, so it fits in an Intent extra, and also a Consumer that does its
     * own dispatch.
     */
    public interface ConfigConsumer extends Parcelable, Consumer<ListenerManager> {

    }

    public EventDispatcher(ListenerManager config, Application application) {
        this.config = config;
        this.application = application;
        // For a package named com.example.app the action is com.example.app.remote_config. Sender
        // and receiver both read this field, so their actions match.
        this.receiverAction = application.getPackageName() + ".remote_config";
        registerReceiver();
    }

    /**
     * Register receiver
     */
    void registerReceiver() {
        // Registration is posted as a work task instead of being done inline in the constructor.
        ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.BS, "RemoteConfig#registerReceiver", new Runnable() {
            @Override
            public void run() {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(receiverAction);
                BroadcastUtils.registerReceiver(new EventReceiver(), intentFilter);
            }
        });
    }

    class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Any exception from unparcelling or from the consumer's accept is caught and
                // dropped, so it does not propagate out of onReceive.
                try {
                    ConfigConsumer consumer = intent.getParcelableExtra("extra:event_consumer");
                    if (consumer != null) {
                        runConsumer(consumer);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void sendConsumerBroadcast(ConfigConsumer consumer) {
        BroadcastUtils.sendBroadcast(new Intent()
                .setAction(receiverAction)
                .setPackage(PddActivityThread.currentPackageName())
                .putExtra("extra:event_consumer", consumer));
    }

    public void runConsumer(ConfigConsumer consumer) {
        consumer.accept(config);
    }

}
