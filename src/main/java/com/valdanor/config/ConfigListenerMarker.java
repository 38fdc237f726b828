/*
 * Empty interface with no members; implementing it adds no behaviour.
 */
package com.valdanor.config;

public interface ConfigListenerMarker {
}
