/*
 * Callback for a delivered alarm, given its intent and an int value rc.
 */
package com.valdanor.pinduoduo.lifecycle2;

import android.content.Intent;

public interface AlarmReceiver {
    void onAlarmReceived(Intent data, int rc);
}
