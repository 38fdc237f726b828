package android.os;

import java.lang.reflect.Method;

/**
 * Reads system properties through the framework's hidden SystemProperties; an empty string (or
 * the given default) when a property is unset or can't be read.
 */
public final class PddSystemProperties {
    private PddSystemProperties() {
    }

    public static String get(String key) {
        return get(key, "");
    }

    public static String get(String key, String def) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
