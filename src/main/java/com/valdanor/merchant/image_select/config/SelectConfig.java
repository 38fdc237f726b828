/*
 * Serializable settings for picking images: how many items may be picked, the grid column count, a
 * thumbnail scale factor, whether an original option is on, a placeholder string, a file size cap
 * and an upload text. Every field except placeholder has a plain getter and setter. Placeholder
 * has neither.
 */
package com.valdanor.merchant.image_select.config;

import java.io.Serializable;

/**
 * 图片选择配置
 */
public class SelectConfig implements Serializable {

    /**
     * By default one item is picked and shown in three columns. maxFileSize starts at
     * Integer.MAX_VALUE and uploadText stays null until set.
     */
    private int maxCount = 1;
    private int columnCount = 3;
    /**
     * Starts at 0.8, with originalEnabled off and placeholder empty.
     */
    private float thumbnailScale = 0.8f;
    private boolean originalEnabled = false;
    private String placeholder = "";
    private int maxFileSize = Integer.MAX_VALUE;
    private String uploadText;

    public int getMaxCount() {
        return maxCount;
    }

    /**
     * Values are stored as given with no range check, so a zero or negative count passes through
     * unchanged.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }


    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public float getThumbnailScale() {
        return thumbnailScale;
    }

    public void setThumbnailScale(float thumbnailScale) {
        this.thumbnailScale = thumbnailScale;
    }

    public boolean isOriginalEnabled() {
        return originalEnabled;
    }

    public void setOriginalEnabled(boolean originalEnabled) {
        this.originalEnabled = originalEnabled;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public String getUploadText() {
        return uploadText;
    }

    public void setUploadText(String uploadText) {
        this.uploadText = uploadText;
    }

}
