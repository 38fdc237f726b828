package com.valdanor.pinduoduo.arch.foundation.function;

/**
 * Supplies a value on each call of {@link #get()}.
 */
public interface Supplier<T> {
    T get();
}
