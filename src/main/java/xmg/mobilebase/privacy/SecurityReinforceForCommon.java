package xmg.mobilebase.privacy;

import android.content.Context;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Single gate for network details that privacy rules watch; each call reads the value directly.
 */
public final class SecurityReinforceForCommon {
    private SecurityReinforceForCommon() {
    }

    public static String getExtraInfo(NetworkInfo networkInfo) {
        return networkInfo == null ? null : networkInfo.getExtraInfo();
    }

    public static Enumeration<InetAddress> getInetAddresses(NetworkInterface networkInterface) {
        return networkInterface == null ? null : networkInterface.getInetAddresses();
    }

    public static String getHostAddress(InetAddress address) {
        return address == null ? null : address.getHostAddress();
    }

    public static Object getSystemService(Context context, String name) {
        return context == null ? null : context.getSystemService(name);
    }
}
