/*
 * Holds one process-wide Application in a static field; setApplication must run before
 * getResources or getApplication give anything useful.
 */
package com.valdanor.pinduoduo.appcontext;

import android.app.Application;
import android.content.res.Resources;

public class AppContext {
    private static Application application;

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application app) {
        AppContext.application = app;
    }

    public static Resources getResources(){
        // Throws NullPointerException if setApplication has not been called yet.
        return application.getResources();
    }
}
