package com.valdanor.basiccomponent.titan;

/**
 * Switches the app may set on Titan.
 */
public abstract class AbstractTitanInterface {
    /**
     * Whether the local IP stack may be checked in Java when the native core is not loaded.
     */
    public boolean enableCheckIpStackFromJava() {
        return true;
    }
}
