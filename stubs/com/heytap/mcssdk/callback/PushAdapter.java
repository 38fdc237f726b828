/*
 * Stand-in for the OPPO push SDK's callback adapter (com.heytap.mcssdk, served only by the
 * vendor's repository). The vendor's push service is a host these machines lack, so it calls no
 * callback on its own; the methods do nothing until a subclass overrides them.
 */
package com.heytap.mcssdk.callback;

public class PushAdapter {

    public void onRegister(int code, String registrationId) {
    }

    public void onUnRegister(int code) {
    }

    public void onGetPushStatus(int code, int status) {
    }
}
