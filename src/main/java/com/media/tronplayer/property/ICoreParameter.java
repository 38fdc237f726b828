package com.media.tronplayer.property;

/**
 * A typed key/value bag handed between the player core and its session.
 */
public interface ICoreParameter {
    ICoreParameter setBoolean(String key, boolean value);

    boolean getBoolean(String key);

    ICoreParameter setInt32(String key, int value);

    int getInt32(String key);

    ICoreParameter setInt64(String key, long value);

    long getInt64(String key);

    ICoreParameter setFloat(String key, float value);

    float getFloat(String key);

    ICoreParameter setString(String key, String value);

    String getString(String key);

    ICoreParameter setObject(String key, Object value);

    Object getObject(String key);
}
