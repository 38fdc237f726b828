/*
 * Adapts an ICoreParameter to the PlayerProperties interface by forwarding every typed read and
 * write to the wrapped object. The interface's set* methods call the matching put*, which store
 * into params and return this, so calls can be chained with the concrete type. int values go
 * through the 32-bit accessors and long values through the 64-bit ones.
 */
package com.valdanor.pdd_av_fundation.pddplayer.property;

import com.media.tronplayer.property.CorePlayParameter;
import com.media.tronplayer.property.ICoreParameter;

public class CoreParameterProperties implements PlayerProperties {

    /**
     * Every read and write goes here; only the constructors assign it, and a null passed to the
     * second constructor makes each accessor throw NullPointerException.
     */
    private ICoreParameter params;

    @Override
    public PlayerProperties setBoolean(String key, boolean value) {
        return putBoolean(key, value);
    }

    @Override
    public PlayerProperties setInt(String key, int value) {
        return putInt(key, value);
    }

    @Override
    public PlayerProperties setLong(String key, long value) {
        return putLong(key, value);
    }

    @Override
    public PlayerProperties setFloat(String key, float value) {
        return putFloat(key, value);
    }

    @Override
    public PlayerProperties setString(String key, String value) {
        return putString(key, value);
    }

    @Override
    public PlayerProperties setObject(String key, Object value) {
        return putObject(key, value);
    }

    /**
     * Default instance backed by a new CorePlayParameter.
     */
    public CoreParameterProperties() {
        params = new CorePlayParameter();
    }

    /**
     * Keeps the given instance itself, so values written through this wrapper are visible to any
     * other holder of the same object.
     */
    public CoreParameterProperties(ICoreParameter params) {
        this.params = params;
    }

    public CoreParameterProperties putBoolean(String key, boolean value) {
        params.setBoolean(key, value);
        return this;
    }

    @Override
    public boolean getBoolean(String key) {
        return params.getBoolean(key);
    }

    /**
     * Stored with setInt32 and read back by getInt through getInt32; a value written with putLong
     * goes through setInt64 and is read by getLong through getInt64.
     */
    public CoreParameterProperties putInt(String key, int value) {
        params.setInt32(key, value);
        return this;
    }

    @Override
    public int getInt(String key) {
        return params.getInt32(key);
    }

    public CoreParameterProperties putLong(String key, long value) {
        params.setInt64(key, value);
        return this;
    }

    @Override
    public long getLong(String key) {
        return params.getInt64(key);
    }

    public CoreParameterProperties putFloat(String key, float value) {
        params.setFloat(key, value);
        return this;
    }

    @Override
    public float getFloat(String key) {
        return params.getFloat(key);
    }

    public CoreParameterProperties putString(String key, String value) {
        params.setString(key, value);
        return this;
    }

    @Override
    public String getString(String key) {
        return params.getString(key);
    }

    public CoreParameterProperties putObject(String key, Object value) {
        params.setObject(key, value);
        return this;
    }

    @Override
    public Object getObject(String key) {
        return params.getObject(key);
    }
}
