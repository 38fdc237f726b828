/*
 * Stand-in for the Tencent push (TPNS / XG) SDK, served only by the vendor's repository. Its push
 * service is a host these machines lack: registering reaches no server, so no token or message
 * arrives on its own.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
    private final String token;

    public XGPushRegisterResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
