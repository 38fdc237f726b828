package com.valdanor.pinduoduo.arch.foundation.util;

import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

/**
 * Helpers that build {@link Supplier}s and {@link Function}s.
 */
public final class Functions {

    private Functions() {
    }

    /**
     * A supplier that asks {@code delegate} once, on the first {@code get()}, and then returns that value.
     */
    public static <T> Supplier<T> cache(final Supplier<T> delegate) {
        return new Supplier<T>() {
            private volatile boolean done;
            private T value;

            @Override
            public T get() {
                if (!done) {
                    synchronized (this) {
                        if (!done) {
                            value = delegate.get();
                            done = true;
                        }
                    }
                }
                return value;
            }
        };
    }

    /** A supplier that always returns {@code value}. */
    public static <T> Supplier<T> just(final T value) {
        return new Supplier<T>() {
            @Override
            public T get() {
                return value;
            }
        };
    }

    /** The function that returns its input. */
    public static <T> Function<T, T> identity() {
        return new Function<T, T>() {
            @Override
            public T apply(T input) {
                return input;
            }
        };
    }
}
