/*
 * Declares the native setters through which Java hands configuration to native code. A call throws
 * UnsatisfiedLinkError if no matching native implementation is linked.
 */
package com.bytedance.android.bytehook;

import java.util.ArrayList;
import java.util.HashMap;

public class ByteHookExtraJava2C {

    public static native void setPartialSplitTaskConfig(HashMap<String, StPartialSplitTaskConfig> configMap);

    public static native void setEnableXLogWrite(boolean enable);

    public static native void setDlopenMonitorConfig(boolean enableDlopenMonitor, int checkThresholdMs);

    public static native void setCheckHookSoCostThresholdMs(int thresholdMs);

    public static native void setIgnoreDlCloseSoConfig(ArrayList<String> configs);

    public static native void notifyAppStartupCompleted();

}
