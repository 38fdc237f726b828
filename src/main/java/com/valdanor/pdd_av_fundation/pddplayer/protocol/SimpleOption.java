/*
 * Lightweight option holding a category and a long value set by its constructor, with no name or
 * grey-test keys.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

/**
 * 功能：播放器设置，只包含类目和数值
 */
public class SimpleOption {
    public SimpleOption(int category, Long longVal) {
        this.category = category;
        this.longVal = longVal;
    }

    private int category;

    private Long longVal;

    private Float floatVal;

    public int getCategory() {
        return category;
    }

    public Long getLongVal() {
        return longVal;
    }

    public Float getFloatVal() {
        return floatVal;
    }
}
