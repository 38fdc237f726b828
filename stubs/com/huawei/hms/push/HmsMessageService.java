/*
 * Stand-in for HMS push's HmsMessageService (com.huawei.hms:push, served only by the vendor's
 * repository): the service HMS Core calls with new tokens and messages. No HMS Core runs here, so
 * only a caller that starts it and hands it a message reaches the callbacks.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token, Bundle bundle) {
    }

    public void onTokenError(Exception e, Bundle bundle) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
