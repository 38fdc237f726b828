/*
 * Process-wide converter holder. getInstance lazily creates a GsonConverter using double-checked
 * locking, and setInstance swaps in another implementation.
 */
package com.valdanor.almighty.converter;

public abstract class JsonConverter {
    /**
     * volatile makes a published converter visible to threads that read it outside the lock.
     */
    private static volatile JsonConverter instance = null;

    public static JsonConverter getInstance() {
        if (instance == null) {
            synchronized (JsonConverter.class) {
                if (instance == null) {
                    instance = new GsonConverter();
                }
            }
        }
        return instance;
    }

    /**
     * Passing null makes the next getInstance create a fresh GsonConverter.
     */
    public static void setInstance(JsonConverter instance) {
        synchronized (JsonConverter.class) {
            JsonConverter.instance = instance;
        }
    }

    public abstract <T> String toJson(T object);

    public abstract <T> T fromJson(String json, Class<T> clazz);
}
