/*
 * Declares a Gson-mapped settings holder for pre-connection, with an initial delay and a
 * keep-alive duration, next to a static instance slot.
 */
package com.valdanor.pinduoduo.arch.quickcall;

public class PreConnectionQuickCallManager {

    private static volatile PreConnectionQuickCallManager instance;

    /**
     * Gson fills the fields from the JSON keys initDelay and keepAliveDuration. Keys that are
     * absent keep the defaults of 0 and 50000.
     */
    public static final class PreConnectionConfig {
        @com.google.gson.annotations.SerializedName("initDelay")
        int initDelay = 0;
        @com.google.gson.annotations.SerializedName("keepAliveDuration")
        int keepAliveDuration = 50000;

        @Override
        public String toString() {
            // Renders as PreConnectionConfig{initDelay=0, keepAliveDuration=50000} with the
            // defaults.
            final StringBuffer sb = new StringBuffer("PreConnectionConfig{");
            sb.append("initDelay=").append(initDelay);
            sb.append(", keepAliveDuration=").append(keepAliveDuration);
            sb.append('}');
            return sb.toString();
        }
    }


}
