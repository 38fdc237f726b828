package com.valdanor.almighty.bean;

/**
 * Receives one result.
 */
public interface AlmightyCallback<T> {
    void callback(T t);
}
