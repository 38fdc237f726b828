package com.valdanor.pinduoduo.secure;

import android.content.Context;

import java.util.Map;

/**
 * Java side of the app's native anti-abuse library: device info, signed requests and the secure
 * request headers. The values come only from the native code; where the library can't be loaded
 * (as on a desktop JVM) each call hands back nothing: no device info, no signature, no headers.
 */
public final class SecureNative {
    private static final boolean LOADED = load();

    private SecureNative() {
    }

    private static boolean load() {
        try {
            System.loadLibrary("pdd_secure");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isLoaded() {
        return LOADED;
    }

    /** The anti-content token for a request at this server time; null without the library. */
    public static String getDeviceInfo(Context context, long serverTime) {
        return LOADED ? nativeGetDeviceInfo(context, serverTime) : null;
    }

    /** The encrypted, signed form of the user data; null without the library. */
    public static String signRequest(Context context, Map<String, String> userData) {
        return LOADED ? nativeSignRequest(context, userData) : null;
    }

    /** Writes the secure headers for a request into headers; none without the library. */
    public static void submitBytes(String token, String version, String timestamp, String path,
                                   byte[] query, byte[] body, boolean isFormBody, Map<String, String> headers) {
        if (LOADED) {
            nativeSubmitBytes(token, version, timestamp, path, query, body, isFormBody, headers);
        }
    }

    /** Same as submitBytes with the request parts as text. */
    public static void submitStrings(String channel, String version, String timestamp, String path,
                                     String query, String body, boolean isFormBody, Map<String, String> headers) {
        if (LOADED) {
            nativeSubmitBytes(channel, version, timestamp, path,
                    query == null ? null : query.getBytes(), body == null ? null : body.getBytes(), isFormBody, headers);
        }
    }

    private static native String nativeGetDeviceInfo(Context context, long serverTime);

    private static native String nativeSignRequest(Context context, Map<String, String> userData);

    private static native void nativeSubmitBytes(String token, String version, String timestamp, String path,
                                                 byte[] query, byte[] body, boolean isFormBody, Map<String, String> headers);
}
