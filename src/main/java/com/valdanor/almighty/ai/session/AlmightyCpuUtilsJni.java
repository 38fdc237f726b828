package com.valdanor.almighty.ai.session;

/**
 * CPU feature query of the native AI library.
 */
public class AlmightyCpuUtilsJni {
    public static native boolean isSupportFp16();
}
