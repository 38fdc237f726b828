/*
 * Yields the CdnSettings that CdnConfigHolder reads each value from.
 */
package com.valdanor.basiccomponent.cdn.config;

public interface CdnSettingsProvider {

    CdnSettings getSettings();
}
