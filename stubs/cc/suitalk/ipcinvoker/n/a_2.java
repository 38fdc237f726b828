// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): this process's state as the invoker's
// reports give it: whether the app is in the foreground, and the component that started the process.
package cc.suitalk.ipcinvoker.n;

import android.app.ActivityManager;

public class a_2 {
    public static boolean a() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** One process runs here, started by the launcher. */
    public static String b() {
        return "";
    }
}
