package com.valdanor.basiccomponent.titan.inbox;

/**
 * Receives the binary messages of a business type.
 */
public interface Inbox {
    boolean onReceive(int bizType, byte[] message);
}
