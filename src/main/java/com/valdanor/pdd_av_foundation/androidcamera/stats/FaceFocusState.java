/*
 * Carries focused and moving flags; isIdle is true only when both are false.
 */
package com.valdanor.pdd_av_foundation.androidcamera.stats;

public class FaceFocusState {
    private boolean focused;
    private boolean moving;

    public boolean isFocused() {
        return this.focused;
    }

    public boolean isIdle() {
        return (this.focused || this.moving) ? false : true;
    }
}
