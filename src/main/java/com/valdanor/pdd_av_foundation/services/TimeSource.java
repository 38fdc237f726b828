/*
 * Contract that supplies a single long timestamp; implementers define its unit and clock.
 */
package com.valdanor.pdd_av_foundation.services;

public interface TimeSource {
    long getTimestamp();
}
