/*
 * Receives Huawei HMS push callbacks and forwards each one to PushCenter tagged PushType.HUAWEI.
 * Message data goes to onMessageReceived, a new token to onRegisterSuccess, and a token error to
 * onRegisterFailure.
 */
package com.valdanor.pinduoduo.push.hms;

import android.os.Bundle;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.push.base.PushCenter;
import com.valdanor.pinduoduo.push.base.PushType;

public class PddHmsMessageService extends HmsMessageService {

    private final String tag = "PddHmsMessageService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // A null message is logged and dropped without reaching PushCenter.
        if (message == null) {
            Logger2.info(tag, "Received message entity is null!");
            return;
        }
        Logger2.info(tag, "Received message entity = " + message.getData());
        // The service itself is passed as the Context argument.
        PushCenter.INSTANCE.onMessageReceived(this, PushType.HUAWEI, message.getData());
    }

    @Override
    public void onNewToken(String s, Bundle bundle) {
        super.onNewToken(s, bundle);
        Logger2.info(tag, "Received message onNewToken = " + (s == null ? "" : s));

        // A null token is passed as an empty string, so PushCenter never receives null here.
        PushCenter.INSTANCE.onRegisterSuccess(this, PushType.HUAWEI, s == null ? "" : s);
    }

    @Override
    public void onTokenError(Exception e, Bundle bundle) {
        super.onTokenError(e, bundle);
        Logger2.info(tag, "Received message onTokenError = " + e.toString());

        // The error is always reported as code -1 with an empty message; the exception text
        // appears only in the log above.
        PushCenter.INSTANCE.onRegisterFailure(this, PushType.HUAWEI, -1, "");
    }
}
