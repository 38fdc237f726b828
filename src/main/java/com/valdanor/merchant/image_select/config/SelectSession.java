/*
 * Pairs a selection state number with one SelectConfig and one CropConfig, both created with the
 * session. The configs have getters only, so callers change them in place.
 */
package com.valdanor.merchant.image_select.config;

import java.io.Serializable;

/**
 * 图片选择session
 */
public final class SelectSession implements Serializable {

    private int state = 0;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    private SelectConfig selectConfig = new SelectConfig();

    public SelectConfig getSelectConfig() {
        return selectConfig;
    }

    private CropConfig cropConfig = new CropConfig();

    public CropConfig getCropConfig() {
        return cropConfig;
    }

    /**
     * Only states 1 and 2 count as active. The default 0 and any other value do not.
     */
    public boolean isActive() {
        return state == 2 || state == 1;
    }
}
