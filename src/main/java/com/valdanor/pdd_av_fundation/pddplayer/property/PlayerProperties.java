package com.valdanor.pdd_av_fundation.pddplayer.property;

/**
 * Typed key-value store for player settings, with a getter per type and setters that return the
 * store so writes can be chained.
 */
public interface PlayerProperties {
    boolean getBoolean(String key);

    int getInt(String key);

    long getLong(String key);

    float getFloat(String key);

    String getString(String key);

    Object getObject(String key);

    PlayerProperties setBoolean(String key, boolean value);

    PlayerProperties setInt(String key, int value);

    PlayerProperties setLong(String key, long value);

    PlayerProperties setFloat(String key, float value);

    PlayerProperties setString(String key, String value);

    PlayerProperties setObject(String key, Object value);

    /**
     * The put overloads are chosen by the argument's static type at compile time: put(k, 5) calls
     * setInt, put(k, 5L) setLong and put(k, 1.5f) setFloat, while a boxed Integer or any
     * non-String reference goes to setObject.
     */
    default PlayerProperties put(String key, boolean value) {
        return setBoolean(key, value);
    }

    default PlayerProperties put(String key, int value) {
        return setInt(key, value);
    }

    default PlayerProperties put(String key, long value) {
        return setLong(key, value);
    }

    default PlayerProperties put(String key, float value) {
        return setFloat(key, value);
    }

    default PlayerProperties put(String key, String value) {
        return setString(key, value);
    }

    default PlayerProperties put(String key, Object value) {
        return setObject(key, value);
    }
}
