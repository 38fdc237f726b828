/*
 * Callbacks the networking code queries for an Android context, per-host allow, exclude and cache
 * rules, an on/off switch, a DNS resolver and reporter settings.
 */
package com.valdanor.basiccomponent.net;

import android.content.Context;

import com.valdanor.basiccomponent.download.DownloadConfig;

public interface NetDelegate {

    boolean isHostCached(String host);

    DnsResolver getResolver();

    boolean isHostExcluded(String host);

    boolean isEnabled();


    Context getContext();

    DownloadConfig.Settings getReporter();

    boolean isHostAllowed(String host);

}
