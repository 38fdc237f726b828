package com.valdanor.pinduoduo.upload.client;

/**
 * Supplies the base client that upload clients are derived from.
 */
public interface ClientProvider<T> {
    T get();
}
