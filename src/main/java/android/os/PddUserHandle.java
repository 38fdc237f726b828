/*
 * Returns the current process's user id from UserHandle, logging any Throwable and returning 0
 * instead.
 */
package android.os;

import com.valdanor.logger.Logger2;

public class PddUserHandle {
    public static int myUserId() {
        try {
            return UserHandle.myUserId();
        } catch (Throwable e) {
            Logger2.error("PddUserHandle", "myUserId", e);
            return 0;
        }
    }
}
