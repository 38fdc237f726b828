/*
 * Keeps image processing options and turns them into a processing parameter string and a file-name
 * suffix.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import android.text.TextUtils;

public class ImageProcessParams {

    private int width;
    private int height;
    private int quality;
    /**
     * 图片输出格式
     */
    private String format;

    private boolean keepRatio;

    private String styleParams;

    /**
     * Returns null when format is null or empty; otherwise it returns an underscore plus the
     * format, for example "_webp".
     */
    public String getFormatSuffix() {
        return TextUtils.isEmpty(format) ? null : "_" + format;
    }

    public boolean getKeepRatio() {
        return keepRatio;
    }

    public String getStyleParams() {
        return styleParams;
    }

    /**
     * A zero means "not set" for each number. Width 200, height 0 and quality 80 give
     * "!resize,m_4,w_200!quality,q_80", and all three at zero give an empty string.
     */
    public String buildProcessParams() {
        StringBuilder builder = new StringBuilder();
        String middle = (height == 0 && width == 0) ? "" : "!resize,m_4";
        builder.append(middle);
        builder.append(width == 0 ? "" : ",w_" + width);
        builder.append(height == 0 ? "" : ",h_" + height);
        middle = quality == 0 ? "" : "!quality,q_" + quality;
        builder.append(middle);
        return builder.toString();
    }
}
