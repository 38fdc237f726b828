/*
 * Master switch that reports enabled for any customValue.
 */
package com.valdanor.almighty.switches;

/**
 * 参数开关
 */
public class ParamFlags {

    /**
     * Almighty 总开关
     */
    public static boolean isEnabled(boolean customValue) {
        return true;
    }

}
