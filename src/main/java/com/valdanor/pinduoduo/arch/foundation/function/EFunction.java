package com.valdanor.pinduoduo.arch.foundation.function;

/**
 * A {@link Function} that may throw.
 */
public interface EFunction<T, R> {
    R apply(T input) throws Exception;
}
