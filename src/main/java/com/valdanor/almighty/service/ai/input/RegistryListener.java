/*
 * Marker type with no methods, accepted by TensorRegistry.setProvider.
 */
package com.valdanor.almighty.service.ai.input;

public interface RegistryListener { }
