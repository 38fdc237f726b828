package com.valdanor.pinduoduo.arch.foundation;

import android.os.Bundle;

import com.valdanor.pinduoduo.arch.foundation.concurrent.Valuable;

/**
 * The app's own facts: ids, version, channel, process and whether it is in the foreground.
 */
public interface AppTools {

    String deviceId();

    String packageName();

    Bundle metaData();

    String subtype();

    long internalNo();

    String versionName();

    int versionCode();

    <T> T systemService(String name);

    String processName();

    boolean isForeground();

    /**
     * The channel written into the APK signing block, "UNKNOWN" when there is none.
     */
    Valuable<String> channelV2();

    /**
     * The channel to report: channelV2 when known, otherwise the meta-data channel.
     */
    String channelComposite();

    Valuable<String> dynamicPackagingInfo();

    void addAppStateListener(AppStateListener listener);

    void removeAppStateListener(AppStateListener listener);

    interface AppStateListener {
        /**
         * True when the first activity becomes visible, false when the last one stops.
         */
        void onVisibleChange(boolean visible);
    }
}
