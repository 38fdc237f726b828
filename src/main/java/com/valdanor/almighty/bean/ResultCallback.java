package com.valdanor.almighty.bean;

/**
 * Receives one result, or hears that the work was cancelled before it had one.
 */
public interface ResultCallback<T> extends AlmightyCallback<T> {
    default void onCancel() {
    }

    default void onComplete() {
    }
}
