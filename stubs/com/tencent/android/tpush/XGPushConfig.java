/*
 * Stand-in for the Tencent push (TPNS / XG) SDK, served only by the vendor's repository. Its push
 * service is a host these machines lack: registering reaches no server, so no token or message
 * arrives on its own.
 */
package com.tencent.android.tpush;

import android.content.Context;

public final class XGPushConfig {
    private static long accessId = -1L;
    private static String accessKey;

    private XGPushConfig() {
    }

    public static void setAccessId(Context context, long id) {
        accessId = id;
    }

    public static void setAccessKey(Context context, String key) {
        accessKey = key;
    }

    /** No token is ever issued without the vendor's service. */
    public static String getToken(Context context) {
        return null;
    }
}
