package com.valdanor.basiccomponent.titan.push;

/**
 * Handles the binary pushes of the business type it is registered for.
 */
public interface ITitanPushBinaryHandler {
    boolean handleMessage(TitanPushBinaryMessage titanPushBinaryMessage);
}
