/*
 * Routes notification-channel calls through a provider that is chosen once and kept in a static
 * field. The first call builds an instance of providerClass if it is set. If providerClass is
 * unset or construction throws, a default is used instead, which creates the channel directly and
 * reports channels as unsupported.
 */
package com.valdanor.pinduoduo.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public class NotificationChannelHelper {

    private static NotificationChannelProvider provider;
    /**
     * While null, getProvider goes straight to the default provider.
     */
    private static Class<NotificationChannelProvider> providerClass;

    public static void createChannel(NotificationManager manager,
                                     NotificationChannel channel, String caller) {
        getProvider().createChannel(manager, channel, caller);
    }

    public static boolean isChannelSupported(NotificationManager manager) {
        return getProvider().isChannelSupported(manager);
    }

    /**
     * Once provider is set it is returned on every later call, so providerClass is only consulted
     * until the first instance exists.
     */
    private static NotificationChannelProvider getProvider() {
        if (provider == null) {
            if (providerClass != null) {
                try {
                    provider = providerClass.newInstance();
                } catch (Exception e) {
                    // A failed reflective construction is printed and leaves provider null, so the
                    // default below takes over.
                    e.printStackTrace();
                }
            }
            if (provider == null) {
                provider = new DefaultNotificationChannelProvider();
            }
        }
        return provider;
    }

    private static class DefaultNotificationChannelProvider implements NotificationChannelProvider {

        @Override
        public void createChannel(NotificationManager manager,
                                  NotificationChannel channel, String caller) {
            manager.createNotificationChannel(channel);
        }

        @Override
        public boolean isChannelSupported(NotificationManager manager) {
            // Returns false for any manager, even though createChannel above still creates the
            // channel.
            return false;
        }
    }
}
