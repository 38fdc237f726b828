package com.valdanor.pdd_av_foundation.androidcamera.record;

/**
 * Holder for the engine's recording state.
 */
public class RecordStateHolder {
}
