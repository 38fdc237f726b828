package com.valdanor.basiccomponent.titan.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Which IP stacks this device can route, found in Java from the addresses of its up network
 * interfaces (loopback, link-local and wildcard ones left out): 0 none, 1 IPv4, 2 IPv6, 3 both.
 * The interfaces are read at once, so timeoutMs is not waited on.
 */
public class IpStackHelper {

    public static int checkIpIpStackFromJavaImpl(long timeoutMs) {
        int result = 0;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress() && !address.isAnyLocalAddress()) {
                        result |= address instanceof Inet6Address ? 2 : 1;
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces to read: the stacks found so far
        }
        return result;
    }
}
