/*
 * Returns the current Wi-Fi connection info through a provider that is cached after first use. The
 * provider is an instance of providerClass if it is set and constructible. Otherwise it is a
 * default that asks SensitiveApiGuard for the WifiManager and for its connection info.
 */
package com.valdanor.pinduoduo.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class WifiInfoHelper {

    private static WifiInfoProvider provider;
    static Class<WifiInfoProvider> providerClass;

    public static WifiInfo getWifiInfo(Context context, String caller) {
        return getProvider().getWifiInfo(context, caller);
    }

    /**
     * Once a provider is cached, later changes to providerClass have no effect.
     */
    private static WifiInfoProvider getProvider() {
        if (provider == null) {
            if (providerClass != null) {
                try {
                    provider = providerClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (provider == null) {
                provider = new DefaultWifiInfoProvider();
            }
        }
        return provider;
    }

    static class DefaultWifiInfoProvider implements WifiInfoProvider {

        @Override
        public WifiInfo getWifiInfo(Context context, String caller) {
            try {
                // Any exception here, including a failed cast, is printed and turned into null,
                // the same result as a missing WifiManager.
                WifiManager wifiManager = (WifiManager) SensitiveApiGuard.getSystemService(context, Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    return null;
                }
                return SensitiveApiGuard.getConnectionInfo(wifiManager);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

    }

}
