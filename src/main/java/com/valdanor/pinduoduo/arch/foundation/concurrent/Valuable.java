package com.valdanor.pinduoduo.arch.foundation.concurrent;

import com.valdanor.pinduoduo.arch.foundation.function.EFunction;
import com.valdanor.pinduoduo.arch.foundation.function.Function;

import java.util.concurrent.Callable;

/**
 * A value computed on demand, which may fail. Each get() computes it again unless forever() was
 * used; a failure reaches get() as a RuntimeException unless onErrorResume or onErrorReturn
 * supplies a value for it.
 */
public abstract class Valuable<T> {

    /**
     * Computes the value, throwing the failure as it is.
     */
    protected abstract T compute() throws Exception;

    public static <T> Valuable<T> call(final Callable<T> callable) {
        return new Valuable<T>() {
            @Override
            protected T compute() throws Exception {
                return callable.call();
            }
        };
    }

    public T get() {
        try {
            return compute();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public <R> Valuable<R> map(final EFunction<T, R> function) {
        final Valuable<T> source = this;
        return new Valuable<R>() {
            @Override
            protected R compute() throws Exception {
                return function.apply(source.compute());
            }
        };
    }

    public Valuable<T> onErrorResume(final Function<Exception, T> resume) {
        final Valuable<T> source = this;
        return new Valuable<T>() {
            @Override
            protected T compute() {
                try {
                    return source.compute();
                } catch (Exception e) {
                    return resume.apply(e);
                }
            }
        };
    }

    public Valuable<T> onErrorReturn(final T value) {
        return onErrorResume(e -> value);
    }

    /**
     * Computes once and keeps the outcome, value or failure, for every later get().
     */
    public Valuable<T> forever() {
        final Valuable<T> source = this;
        return new Valuable<T>() {
            private volatile boolean done;
            private T value;
            private Exception error;

            @Override
            protected T compute() throws Exception {
                if (!done) {
                    synchronized (this) {
                        if (!done) {
                            try {
                                value = source.compute();
                            } catch (Exception e) {
                                error = e;
                            }
                            done = true;
                        }
                    }
                }
                if (error != null) {
                    throw error;
                }
                return value;
            }
        };
    }
}
