package com.valdanor.basiccomponent.titan.push;

/**
 * Carries out one unicast action the server sends; the payload is the action's body.
 */
public interface ITitanUnicastActionHandler {
    boolean handleAction(int actionId, String payload);
}
