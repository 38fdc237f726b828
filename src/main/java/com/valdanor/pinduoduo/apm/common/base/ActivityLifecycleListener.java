package com.valdanor.pinduoduo.apm.common.base;

import android.app.Application;

/**
 * An activity lifecycle listener that PapmCore registers with the application and fans out to.
 */
public interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks {
}
