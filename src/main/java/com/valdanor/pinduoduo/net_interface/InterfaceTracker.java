package com.valdanor.pinduoduo.net_interface;

import android.os.Trace;

/**
 * Marks the start and end of an interface call as a trace section, so the time spent in it shows
 * in a system trace under its tag.
 */
public final class InterfaceTracker {
    private static final int MAX_SECTION_NAME = 127;

    private InterfaceTracker() {
    }

    public static void begin(int type, String tag) {
        String name = type + ":" + (tag == null ? "" : tag);
        Trace.beginSection(name.length() > MAX_SECTION_NAME ? name.substring(0, MAX_SECTION_NAME) : name);
    }

    public static void end() {
        Trace.endSection();
    }
}
