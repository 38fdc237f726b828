/*
 * Serializable holder for a duration range that defaults to 0 to 60 and a preview column count of
 * 3. The column count has a getter but no setter, so it always stays 3.
 */
package com.valdanor.merchant.image_select.config;

import java.io.Serializable;

/**
 * 限制配置
 */
public class LimitConfig implements Serializable {
    private int minDuration = 0;
    private int maxDuration = 60;
    private int previewColumns = 3;

    public int getPreviewColumns(){
        return previewColumns;
    }

    public int getMinDuration() {
        return minDuration;
    }

    public void setMinDuration(int minDuration) {
        this.minDuration = minDuration;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }
}
