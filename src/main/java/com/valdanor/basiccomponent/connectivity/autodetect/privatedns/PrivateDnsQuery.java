/*
 * Forwards to LinkProperties.isPrivateDnsActive, an Android P method, so callers must check the
 * release and pass non-null properties.
 */
package com.valdanor.basiccomponent.connectivity.autodetect.privatedns;

import android.net.LinkProperties;

public final class PrivateDnsQuery {
    public static boolean isPrivateDnsActive(LinkProperties linkProperties) {
        return linkProperties.isPrivateDnsActive();
    }
}
