/*
 * Static entry point that forwards every call to AlmightyClientManager. init hands over the
 * context and environment, and start and isStarted then act on the client's start state; all three
 * share the class lock. getService is the one call that first runs PuppetHolder.setup and start
 * before the lookup, so a service can be requested through this class without an explicit start
 * call.
 */
package com.valdanor.almighty;

import android.content.Context;

import com.valdanor.almighty.client.AlmightyClientManager;
import com.valdanor.almighty.module.AlmightyEnv;
import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.platform.PuppetHolder;
import com.valdanor.almighty.service.ServiceDescriptor;

public class Almighty {

    public static AlmightyHost getAlmighty() {
        return AlmightyClientManager.getClient();
    }

    public static Context getContext() {
        return AlmightyClientManager.getAppContext();
    }

    /**
     * Synchronized on the class, so init runs one call at a time, and never at the same time as
     * start or isStarted.
     */
    public static synchronized void init(Context context, AlmightyEnv env) {
        AlmightyClientManager.setup(context, env);
    }

    public static long getInitTime() {
        return AlmightyClientManager.getStartTime();
    }

    public static boolean isDebuggable() {
        return AlmightyClientManager.isDebuggable();
    }

    public static synchronized boolean start() {
        return AlmightyClientManager.start();
    }

    public static synchronized boolean isStarted() {
        return AlmightyClientManager.isStarted();
    }

    public static String getProcessName() {
        return AlmightyClientManager.getProcessName();
    }

    /**
     * The PuppetHolder setup and start steps run on every lookup, before the service is resolved
     * against the given context.
     */
    public static <T extends ServiceDescriptor> T getService(Context context, Class<T> service) {
        PuppetHolder.setup();
        PuppetHolder.start();
        return AlmightyClientManager.getService(context, service);
    }

    public static boolean isAiEnabled() {
        return AlmightyClientManager.isReady();
    }

    public static String getSdkVersion() {
        return AlmightyClientManager.getContainerProcessName();
    }
}
