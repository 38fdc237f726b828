package com.valdanor.basiccomponent.titan.util;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Which IP stacks this device can route, found in Java by connecting UDP sockets (which sends
 * nothing) to public addresses of each family: 0 none, 1 IPv4, 2 IPv6, 3 both.
 */
public class IpStackHelper {
    private static final String IPV4_PROBE = "8.8.8.8";
    private static final String IPV6_PROBE = "2001:4860:4860::8888";

    public static int checkIpIpStackFromJavaImpl(long timeoutMs) {
        int result = 0;
        if (canRoute(IPV4_PROBE, timeoutMs)) {
            result |= 1;
        }
        if (canRoute(IPV6_PROBE, timeoutMs)) {
            result |= 2;
        }
        return result;
    }

    private static boolean canRoute(String address, long timeoutMs) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout((int) timeoutMs);
            socket.connect(new InetSocketAddress(InetAddress.getByName(address), 53));
            return socket.getLocalAddress() != null && !socket.getLocalAddress().isAnyLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }
}
