/*
 * Stand-in for the Tencent push (TPNS / XG) SDK, served only by the vendor's repository. Its push
 * service is a host these machines lack: registering reaches no server, so no token or message
 * arrives on its own.
 */
package com.tencent.android.tpush;

import android.content.Context;

public final class XGPushManager {
    private XGPushManager() {
    }

    public static void registerPush(Context context) {
    }

    public static void unregisterPush(Context context) {
    }
}
