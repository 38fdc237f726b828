/*
 * Pluggable source of WifiInfo for WifiInfoHelper, given a caller label.
 */
package com.valdanor.pinduoduo.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;

public interface WifiInfoProvider {
    WifiInfo getWifiInfo(Context context, String caller);
}
