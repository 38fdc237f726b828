/*
 * Reports two facts about the device's network for monitoring: a local IP address of the requested
 * family, found by walking every network interface's addresses, and a short label for the active
 * connection taken from ConnectivityManager. Both methods are static and keep no state between
 * calls, and address lookups go through SecurityReinforceForCommon rather than the platform
 * getters. Failures are absorbed: the address lookup returns null and the type lookup falls back
 * to a fixed label instead of throwing.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.apm.common.safe.PluginObjectLoader;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import xmg.mobilebase.privacy.SecurityReinforceForCommon;


public class NetUtils {

    private static final String TAG = "Papm.NetUtils";

    /**
     * Returns the first address, in interface-enumeration order, that matches the requested family
     * and is not wildcard, link-local or loopback. With useIpv6 false only Inet4Address matches,
     * and with true only Inet6Address. Returns null when nothing qualifies or when listing
     * interfaces throws SocketException, and each outcome logs the elapsed milliseconds.
     */
    public static String getLocalIpAddress(boolean useIpv6) {
        String ipAddr = null;
        long start = System.currentTimeMillis();
        try {
            // The null checks on both enumerations send a device with no interfaces, or an
            // interface with no address enumeration, down the not-found path instead of throwing.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); null != en && en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = SecurityReinforceForCommon.getInetAddresses(intf); null != enumIpAddr && enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if ((useIpv6 && inetAddress instanceof Inet6Address) || (!useIpv6 && inetAddress instanceof Inet4Address)) {
                        if (isSpecialAddress(inetAddress)) {
                            continue;
                        } else {
                            ipAddr = SecurityReinforceForCommon.getHostAddress(inetAddress);
                            // strip the IPv6 scope id suffix, e.g. "%wlan0"
                            int tmp = ipAddr.indexOf('%');
                            // Only a '%' after the first character is cut, so "2001:db8::1%wlan0"
                            // becomes "2001:db8::1". An address with no '%' gives -1 and is kept
                            // whole.
                            if (tmp > 0) {
                                ipAddr = ipAddr.substring(0, tmp);
                            }
                            PapmLogger.logInfo(TAG, String.format("getLocalIPAddress cost:%d, v6:%s ipAddr:%s", System.currentTimeMillis() - start, useIpv6, ipAddr));
                            return ipAddr;
                        }
                    }
                }
            }
            PapmLogger.logInfo(TAG, String.format("getLocalIPAddress cost:%d, v6:%s ipAddr:%s", System.currentTimeMillis() - start, useIpv6, ipAddr));
            return null;
        } catch (SocketException e) {
            PapmLogger.logInfo(TAG, String.format("getNetworkInterfaces cost:%d e:%s", System.currentTimeMillis() - start, e.toString()));
            return null;
        }
    }

    private static boolean isSpecialAddress(InetAddress inetAddress) {
        if (inetAddress.isAnyLocalAddress() || inetAddress.isLinkLocalAddress() || inetAddress.isLoopbackAddress()) {
            return true;
        }
        return false;
    }

    /**
     * Maps the active connection to a label. It returns "NON_NETWORK" when the ConnectivityManager
     * or the active NetworkInfo is unavailable, including when the query throws, and "WIFI" for
     * TYPE_WIFI. It returns one of nine APN names when the extra info matches one, ignoring case,
     * and "MOBILE" otherwise, including when the extra info is null.
     */
    public static String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) PluginObjectLoader.load(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return "NON_NETWORK";
        }
        NetworkInfo networkInfo = null;
        try {
            networkInfo = manager.getActiveNetworkInfo();
        } catch (Throwable throwable) {
            PapmLogger.logDebugWithThrowable(TAG, "", throwable);
        }
        if (networkInfo == null) {
            return "NON_NETWORK";
        }

        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }

        // The label returned is the spelling fixed in the code, not the raw extra info, so "CMNET"
        // yields "cmnet". An unlisted value such as "internet" falls through to "MOBILE".
        if (SecurityReinforceForCommon.getExtraInfo(networkInfo) != null) {
            if ("uninet".equalsIgnoreCase(SecurityReinforceForCommon.getExtraInfo(networkInfo))) {
                return "uninet";
            } else if ("uniwap".equalsIgnoreCase(SecurityReinforceForCommon.getExtraInfo(networkInfo))) {
                return "uniwap";
            } else if ("3gwap".equalsIgnoreCase(SecurityReinforceForCommon.getExtraInfo(networkInfo))) {
                return "3gwap";
            } else if ("3gnet".equalsIgnoreCase(SecurityReinforceForCommon.getExtraInfo(networkInfo))) {
                return "3gnet";
            } else if ("cmwap".equalsIgnoreCase(SecurityReinforceForCommon.getExtraInfo(networkInfo))) {
                return "cmwap";
            } else if ("cmnet".equalsIgnoreCase(SecurityReinforceForCommon.getExtraInfo(networkInfo))) {
                return "cmnet";
            } else if ("ctwap".equalsIgnoreCase(SecurityReinforceForCommon.getExtraInfo(networkInfo))) {
                return "ctwap";
            } else if ("ctnet".equalsIgnoreCase(SecurityReinforceForCommon.getExtraInfo(networkInfo))) {
                return "ctnet";
            } else if ("LTE".equalsIgnoreCase(SecurityReinforceForCommon.getExtraInfo(networkInfo))) {
                return "LTE";
            }
        }
        return "MOBILE";

    }
}
