package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.util;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
