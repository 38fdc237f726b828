// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): process helpers, answered from the
// application and the ActivityManager's list of running processes.
package cc.suitalk.ipcinvoker;

import android.app.ActivityManager;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.List;

public class j_2 {
    static volatile Context context;

    /** The context the host's init puppet gave, else the application. */
    public static Context a() {
        return context != null ? context : b();
    }

    /** The application context. */
    public static Context b() {
        return PddActivityThread.currentApplication();
    }

    /** Whether the app is debuggable. */
    public static boolean c() {
        Context app = b();
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The main process name, which is the package name. */
    public static String d() {
        return PddActivityThread.currentPackageName();
    }

    /** Whether a process of this name is running. */
    public static boolean a(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (processName != null && processName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
