/*
 * Adapts OPPO push SDK callbacks to PushCenter under PushType.OPPO. For both register and
 * unregister, code 0 is reported as success. Any other code is passed on as a failure with that
 * code and an empty message. The Context given to the constructor is the one passed on each call.
 */
package com.valdanor.pinduoduo.push.oppo;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.mcssdk.callback.PushAdapter;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.push.base.PushCenter;
import com.valdanor.pinduoduo.push.base.PushType;

public class OppoPushChannel extends PushAdapter {

    /**
     * Kept for the lifetime of this adapter and handed to every PushCenter call.
     */
    private Context context;

    public OppoPushChannel(Context context) {
        this.context = context;
    }

    @Override
    public void onRegister(int code, String registrationId) {
        super.onRegister(code, registrationId);
        Logger2.info("OppoPushChannel", "onRegister code=%s,token=%s", code, registrationId);

        if (code == 0) {
            // A null or empty registration id is reported as an empty string.
            PushCenter.INSTANCE.onRegisterSuccess(context, PushType.OPPO, TextUtils.isEmpty(registrationId) ? "" : registrationId);
        } else {
            // The SDK's nonzero code is passed through unchanged.
            PushCenter.INSTANCE.onRegisterFailure(context, PushType.OPPO, code, "");
        }
    }

    @Override
    public void onUnRegister(int code) {
        super.onUnRegister(code);
        Logger2.info("OppoPushChannel", "onUnRegister code=" + code);

        if (code == 0) {
            // Unregistration has no token, so only the channel type is reported.
            PushCenter.INSTANCE.onUnregisterSuccess(context, PushType.OPPO);
        } else {
            PushCenter.INSTANCE.onUnregisterFailure(context, PushType.OPPO, code, "");
        }
    }

    @Override
    public void onGetPushStatus(int code, int result) {
        super.onGetPushStatus(code, result);
    }
}
