/*
 * Static front for the push service. Every method forwards its Application or Context to one
 * IPushService looked up once through the Router, so this class keeps no state of its own.
 */
package com.melnodex.tuanzhang.push;

import android.app.Application;
import android.content.Context;

import com.melnodex.api.IPushService;
import com.valdanor.router.Router;

public class PushHelper {
    /**
     * Resolved when the class is first loaded, so the router must be able to supply IPushService
     * before any method here is called.
     */
    private static IPushService pushService = Router.build("IPushService").getGlobalService(IPushService.class);

    public static void init(Application application) {
        pushService.init(application);
    }

    public static void terminate(Context context) {
        pushService.onTerminate(context);
    }

    public static void bindPushToken(Context context) {
        pushService.bindPushToken(context);
    }

    public static void unbindPushToken(Context context) {
        pushService.unbindPushToken(context);
    }
}
