package com.valdanor.pinduoduo.arch.quickcall.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Checks that a string is an IP literal (IPv4 dotted quad or IPv6), without any DNS lookup.
 */
public final class IpUtils {
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6 = Pattern.compile("^[0-9a-fA-F:.]{2,45}$");

    private IpUtils() {
    }

    public static boolean isValidIp(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        if (IPV4.matcher(ip).matches()) {
            return true;
        }
        return ip.indexOf(':') >= 0 && IPV6.matcher(ip).matches();
    }

    public static boolean isIpv4(String ip) {
        return !TextUtils.isEmpty(ip) && IPV4.matcher(ip).matches();
    }
}
