/*
 * Enumerates six named recording modes; the constants carry no data or behaviour of their own.
 */
package com.valdanor.pdd_av_foundation.androidcamera.record;

public enum RecordMode {
    SYSTEM_RECORD_MODE,
    EFFECT_RECORD_MODE,
    AUDIO_FILE_PLAY_RECORD_MODE,
    AUTO_RECORD_MODE,
    NO_AUDIO_MODE,
    AUDIO_COMMENT_MODE
}
