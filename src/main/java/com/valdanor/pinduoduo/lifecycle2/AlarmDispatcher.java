/*
 * Lazily supplies one process-wide alarm receiver. It builds an instance of the configured
 * receiver class when one is set and its no-argument constructor works, and otherwise uses a
 * receiver that does nothing.
 */
package com.valdanor.pinduoduo.lifecycle2;

import android.content.Intent;

public class AlarmDispatcher {
    private static volatile AlarmReceiver alarmReceiver;
    /**
     * Read only on the first getAlarmReceiver call; the result is then cached, so later values are
     * not used.
     */
    private static Class<? extends AlarmReceiver> alarmReceiverClass;

    private AlarmDispatcher() {
    }

    public static AlarmReceiver getAlarmReceiver() {
        if (alarmReceiver == null) {
            synchronized (AlarmDispatcher.class) {
                if (alarmReceiver == null) {
                    alarmReceiver = createAlarmReceiver(alarmReceiverClass);
                }
            }
        }
        return alarmReceiver;
    }

    private static AlarmReceiver createAlarmReceiver(Class<? extends AlarmReceiver> aClass) {
        AlarmReceiver receiver = null;
        if (aClass != null) {
            try {
                // Any exception from reflective creation is printed, and the no-op fallback is
                // used instead.
                receiver = aClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (receiver == null) {
            receiver = AlarmDispatcher::dispatchAlarm;
        }
        return receiver;
    }

    // Fallback receiver: ignores the alarm
    private static void dispatchAlarm(Intent data, int rc) {
    }
}
