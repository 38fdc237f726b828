/*
 * Carries an image resource id and a button background resource id, read through getters.
 */
package com.valdanor.app_upgrade;

public class BuildRange {
    private int imageResId;
    private int buttonBackgroundResId;

    public int getImageResId() {
        return imageResId;
    }

    public int getButtonBackgroundResId() {
        return buttonBackgroundResId;
    }
}
