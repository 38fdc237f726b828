/*
 * Reports whether private DNS is active on a network link. It yields false below Android P or when
 * the link properties are null, and in those cases the newer-API query never runs.
 */
package com.valdanor.basiccomponent.connectivity.autodetect.privatedns;

import android.net.LinkProperties;
import android.os.Build;

public class PrivateDnsChecker {
    public static boolean isPrivateDnsActive(LinkProperties linkProperties) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && linkProperties != null && PrivateDnsQuery.isPrivateDnsActive(linkProperties));
    }
}
