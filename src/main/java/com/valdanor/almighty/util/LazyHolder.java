package com.valdanor.almighty.util;

/**
 * Creates its instance on the first get, once, even when several threads ask at once.
 */
public abstract class LazyHolder<T> {
    private volatile T instance;

    protected abstract T createInstance();

    public T get() {
        T result = instance;
        if (result == null) {
            synchronized (this) {
                result = instance;
                if (result == null) {
                    result = createInstance();
                    instance = result;
                }
            }
        }
        return result;
    }
}
