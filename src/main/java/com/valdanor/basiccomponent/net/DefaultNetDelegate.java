/*
 * Base NetDelegate with permissive defaults: networking is enabled, every host is allowed, and no
 * host is excluded or cached. The reporter settings and DNS resolver are null. getContext stays
 * abstract, so subclasses must supply it.
 */
package com.valdanor.basiccomponent.net;

import com.valdanor.basiccomponent.download.DownloadConfig;

public abstract class DefaultNetDelegate implements NetDelegate {

    @Override
    public boolean isHostExcluded(String host) {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isHostAllowed(String host) {
        return true;
    }

    @Override
    public DownloadConfig.Settings getReporter() {
        return null;
    }

    @Override
    public boolean isHostCached(String host) {
        return false;
    }

    @Override
    public DnsResolver getResolver() {
        return null;
    }
}
