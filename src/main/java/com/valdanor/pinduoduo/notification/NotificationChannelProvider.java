/*
 * Pluggable strategy for NotificationChannelHelper: creates a channel and says whether channels
 * are supported.
 */
package com.valdanor.pinduoduo.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public interface NotificationChannelProvider {

    void createChannel(NotificationManager manager,
                      NotificationChannel channel, String caller);

    boolean isChannelSupported(NotificationManager manager);

}
