package android.app;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * The app's handle on the process: its Application, package and process name, read from the
 * framework's ActivityThread when the app has not set them.
 */
public final class PddActivityThread {

    private static volatile Application sApplication;
    private static volatile String sProcessName;

    private PddActivityThread() {
    }

    public static void setApplication(Application application) {
        sApplication = application;
    }

    public static Application getApplication() {
        return currentApplication();
    }

    public static Application currentApplication() {
        Application app = sApplication;
        if (app == null) {
            app = (Application) invokeActivityThread("currentApplication");
            if (app != null) {
                sApplication = app;
            }
        }
        return app;
    }

    public static String currentPackageName() {
        Application app = currentApplication();
        if (app != null) {
            return app.getPackageName();
        }
        return (String) invokeActivityThread("currentPackageName");
    }

    public static String currentProcessName() {
        String name = sProcessName;
        if (TextUtils.isEmpty(name)) {
            if (Build.VERSION.SDK_INT >= 28) {
                name = Application.getProcessName();
            }
            if (TextUtils.isEmpty(name)) {
                name = (String) invokeActivityThread("currentProcessName");
            }
            if (TextUtils.isEmpty(name)) {
                name = currentPackageName();
            }
            sProcessName = name;
        }
        return name;
    }

    /** The class name of the process's Instrumentation ("" when it can't be read). */
    public static String getInstrumentationName() {
        try {
            Object thread = invokeActivityThread("currentActivityThread");
            if (thread != null) {
                Method m = thread.getClass().getDeclaredMethod("getInstrumentation");
                m.setAccessible(true);
                Object instrumentation = m.invoke(thread);
                if (instrumentation != null) {
                    return instrumentation.getClass().getName();
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    private static Object invokeActivityThread(String method) {
        try {
            Method m = Class.forName("android.app.ActivityThread").getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
