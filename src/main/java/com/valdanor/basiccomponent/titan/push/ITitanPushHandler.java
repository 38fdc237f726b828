package com.valdanor.basiccomponent.titan.push;

/**
 * Handles the text pushes of the business type it is registered for.
 */
public interface ITitanPushHandler {
    boolean handleMessage(TitanPushMessage titanPushMessage);
}
