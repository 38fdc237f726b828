/*
 * Stand-in for the legacy Huawei HMS push receiver base (com.huawei.android.hms:push 2.x,
 * served only by the vendor's repository). It is a plain broadcast receiver: the vendor's push
 * service is a host these machines lack, so no token or message ever arrives on its own; a
 * broadcast handed to onReceive is dispatched to the callbacks on the executor field a.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.Executor;

public class PushReceiver extends BroadcastReceiver {

    /** Runs the callbacks off the main thread. */
    protected Executor a;

    public enum Event {
        NOTIFICATION_OPENED,
        NOTIFICATION_CLICK_BTN,
        PLUGINRSP
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        final Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        final String token = intent.getStringExtra("device_token");
        final byte[] msg = intent.getByteArrayExtra("msg_data");
        final String eventName = intent.getStringExtra("event_type");
        Runnable task = () -> {
            if (token != null) {
                onToken(context, token);
            }
            if (msg != null) {
                onPushMsg(context, msg, extras);
            }
            if (eventName != null) {
                onEvent(context, Event.valueOf(eventName), extras);
            }
        };
        if (a != null) {
            a.execute(task);
        } else {
            task.run();
        }
    }

    public void onToken(Context context, String token) {
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        return false;
    }
}
