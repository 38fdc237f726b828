package android.os;

import com.valdanor.base.log.XLog;

public class PddUserHandle {
    /**
     * Any failure of the platform call, including linkage errors, is logged and reported as user
     * 0.
     */
    public static int myUserId() {
        try {
            return UserHandle.myUserId();
        } catch (Throwable e) {
            XLog.e("PddUserHandle", e);
            return 0;
        }
    }
}
