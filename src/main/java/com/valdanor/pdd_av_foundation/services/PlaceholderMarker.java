/*
 * An empty interface with no methods or constants; it serves only as a type.
 */
package com.valdanor.pdd_av_foundation.services;

public interface PlaceholderMarker {
}
