/*
 * Static master switch; isEnabled returns true unconditionally.
 */
package com.valdanor.almighty.switches;

/**
 * 静态开关
 */
public class StaticFlags {

    /**
     * 总开关
     */
    public static boolean isEnabled() {
        return true;
    }
}
