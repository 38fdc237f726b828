package com.media.tronplayer.net;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.LoggerFacade;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Answers the native player's network questions: the addresses of the host it is about to open
 * (direct IP), whether the current network hijacks requests, whether a host is on the 302 white
 * list, and the CDN speed limit config.
 */
public class PlayerDNSProxy {

    private static final String TAG = "PlayerDNSProxy";

    public static boolean isEnableIPV6() {
        return InnerPlayerGreyUtil.isABWithMemCache("ab_player_enable_ipv6", false)
                && !PlayerNetManager.getInstance().isForbidIPV6();
    }

    public static boolean isUseIPV6OnWifi() {
        return InnerPlayerGreyUtil.isABWithMemCache("ab_player_use_ipv6_on_wifi", false);
    }

    /**
     * Resolves the host of args' "file_name" URL and puts its addresses in "ip_list" (IPv6 ones
     * left out unless IPv6 is on). Returns the number of addresses given, 0 when none.
     */
    public static int getDirectIP(Bundle args) {
        String url = args.getString("file_name");
        if (TextUtils.isEmpty(url)) {
            return 0;
        }
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return 0;
        }
        ArrayList<String> ips = new ArrayList<>();
        try {
            boolean ipv6 = isEnableIPV6();
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet6Address && !ipv6) {
                    continue;
                }
                ips.add(address.getHostAddress());
            }
        } catch (Exception e) {
            LoggerFacade.getInstance().info(TAG, "getDirectIP " + host + " failed: " + e);
            return 0;
        }
        args.putString("host", host);
        args.putStringArrayList("ip_list", ips);
        return ips.size();
    }

    public static void getHijackInfo(Bundle args) {
        args.putBoolean("is_hijacked", PlayerNetManager.getInstance().isCurrentNetworkisHijacked());
    }

    public static void is302WhiteHost(Bundle args) {
        String host = args.getString("host");
        args.putBoolean("is_302_white_host", isHostHit(host, "hijack_302_cfg", "white_list"));
    }

    /**
     * Puts the speed limit config, a JSON text, under "speed_limit_info".
     */
    public static void getSpeedLimitInfo(Bundle args) {
        if (args != null) {
            args.putString("speed_limit_info", ExpConfigShell.getInstance().getStringWithFallback("player_base.cdn_speed_limit_cfg", ""));
        }
    }

    /**
     * True when the config under configKey, a JSON object, lists host in its array listKey.
     */
    public static boolean isHostHit(String host, String configKey, String listKey) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String config = ExpConfigShell.getInstance().getStringWithFallback(configKey, "");
        if (TextUtils.isEmpty(config)) {
            return false;
        }
        try {
            JSONArray list = new JSONObject(config).optJSONArray(listKey);
            if (list == null) {
                return false;
            }
            for (int i = 0; i < list.length(); i++) {
                if (host.equals(list.optString(i))) {
                    return true;
                }
            }
        } catch (Exception e) {
            LoggerFacade.getInstance().info(TAG, "isHostHit bad config " + configKey);
        }
        return false;
    }

    public static long parseLong(String value, long defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
