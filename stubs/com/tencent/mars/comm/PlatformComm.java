package com.tencent.mars.comm;

import android.content.Context;
import android.os.Handler;

/*
 * Stand-in for mars' PlatformComm (not served by Maven Central): the context and handler that
 * mars' native core calls back through, and the Wi-Fi description it compares.
 */
public class PlatformComm {
    public static Context context;
    public static Handler handler;

    public static class WifiInfo {
        public String ssid;
        public String bssid;
        public int networkId;

        public WifiInfo(String ssid, String bssid, int networkId) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.networkId = networkId;
        }
    }

    public static void init(Context ctx, Handler hdl) {
        context = ctx;
        handler = hdl;
    }
}
