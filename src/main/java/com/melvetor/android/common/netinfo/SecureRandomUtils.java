/*
 * Lazily created process-wide SecureRandom wrapper; the holder class is initialized on the first
 * getInstance call, and the JVM does this once even when calls run concurrently.
 */
package com.melvetor.android.common.netinfo;

import java.security.SecureRandom;

public class SecureRandomUtils {

    private SecureRandom random;


    public final static SecureRandomUtils getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private SecureRandomUtils() {
        random = new SecureRandom();
    }

    /**
     * Returns a value from 0 to n-1; n must be positive, or SecureRandom throws
     * IllegalArgumentException.
     */
    public int nextInt(int n) {
        return random.nextInt(n);
    }

    private static class InstanceHolder {
        private static final SecureRandomUtils INSTANCE
                = new SecureRandomUtils();
    }

}
