/*
 * Stores player parameters as a typed key-value map: each setter wraps the value with a numeric
 * type code in a HashMap entry and returns this so calls can be chained. Each getter returns the
 * value only when the stored code matches its own type. A missing key or a type mismatch both
 * yield the getter's default (false, 0, 0.0f, "" or null), and a mismatch also logs an error.
 */
package com.media.tronplayer.property;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CorePlayParameter implements ICoreParameter {
    private static final String TAG = "player/Parameter";
    // value type codes: 1 boolean, 2 int32, 3 int64, 4 float, 5 string, 6 object
    private Map<String, ValueItem> mValues = new HashMap<>();

    @Override
    public ICoreParameter setBoolean(String key, boolean value) {
        mValues.put(key, new ValueItem(1, value));
        return this;
    }

    @Override
    public boolean getBoolean(String key) {
        ValueItem item = mValues.get(key);
        // An absent key and a stored false both return false, so callers cannot tell them apart;
        // e.g. after setInt32("k", 1), getBoolean("k") logs and returns false.
        if (null == item) return false;
        if (item.mType != 1) {
            Log.e(TAG, " getBoolean key : " + key + " value type is Invalid!");
            return false;
        }
        return (boolean) mValues.get(key).mValue;
    }

    @Override
    public ICoreParameter setInt32(String key, int value) {
        mValues.put(key, new ValueItem(2, value));
        return this;
    }

    @Override
    public int getInt32(String key) {
        ValueItem item = mValues.get(key);
        if (null == item) return 0;
        if (item.mType != 2) {
            Log.e(TAG, " getInt32 key : " + key + " value type is Invalid!");
            return 0;
        }
        // The unboxing cast relies on code 2 being written in this class only by setInt32, which
        // stores a boxed Integer.
        return (int) mValues.get(key).mValue;
    }

    @Override
    public ICoreParameter setInt64(String key, long value) {
        mValues.put(key, new ValueItem(3, value));
        return this;
    }

    @Override
    public long getInt64(String key) {
        ValueItem item = mValues.get(key);
        if (null == item) return 0;
        if (item.mType != 3) {
            Log.e(TAG, " getInt64 key : " + key + " value type is Invalid!");
            return 0;
        }
        return (long) (mValues.get(key).mValue);
    }

    @Override
    public ICoreParameter setFloat(String key, float value) {
        mValues.put(key, new ValueItem(4, value));
        return this;
    }

    @Override
    public float getFloat(String key) {
        ValueItem item = mValues.get(key);
        if (null == item) return 0.0f;
        if (item.mType != 4) {
            Log.e(TAG, " getFloat key : " + key + " value type is Invalid!");
            return 0.0f;
        }
        return (float) mValues.get(key).mValue;
    }

    @Override
    public ICoreParameter setString(String key, String value) {
        mValues.put(key, new ValueItem(5, value));
        return this;
    }

    @Override
    public String getString(String key) {
        ValueItem item = mValues.get(key);
        // A missing string comes back as the empty string rather than null, unlike getObject.
        if (null == item) return "";
        if (item.mType != 5) {
            Log.e(TAG, " getString key : " + key + " value type is Invalid!");
            return "";
        }
        return (String) mValues.get(key).mValue;
    }

    @Override
    public ICoreParameter setObject(String key, Object value) {
        mValues.put(key, new ValueItem(6, value));
        return this;
    }

    @Override
    public Object getObject(String key) {
        ValueItem item = mValues.get(key);
        if (null == item) return null;
        if (item.mType != 6) {
            Log.e(TAG, " getObect key : " + key + " value type is Invalid!");
            return null;
        }
        return mValues.get(key).mValue;
    }
}
