/*
 * Holds the CdnSettingsProvider class that CdnConfigHolder instantiates reflectively; null makes
 * it fall back to DefaultCdnConfig.
 */
package com.valdanor.basiccomponent.cdn.config;

public class CdnImplHolder {

    public static Class<? extends CdnSettingsProvider> implClass;

}
