/*
 * Contract reporting a version and, for a Context, support and level, and calling registered
 * listeners through onNetworkChanged.
 */
package com.valdanor.pdd_av_foundation.services;

import android.content.Context;

public interface SupportChecker {
    int getVersion();

    void addListener(Listener listener);

    boolean isSupported(Context context);

    int getLevel(Context context);

    public interface Listener {
        void onNetworkChanged();
    }
}
