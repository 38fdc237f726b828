/*
 * Gson model for one value in the QualityExpConfig map. It holds four target quality values keyed
 * by screen fraction and four increment values keyed by band of original quality. Every field is a
 * String stored as read, so an absent key reads as null, and the getters neither convert, check
 * nor default the text.
 */
package com.valdanor.pinduoduo.glide.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * 质量编码
 *
 */
public class QualityExpPageSnModel {

    // 全屏图的目标质量编码
    @SerializedName("full_screen_quality")
    private String fullScreenQuality;

    // 一半屏幕的目标质量编码
    @SerializedName("half_screen_quality")
    private String halfScreenQuality;

    // 1/3 屏幕的目标质量编码
    @SerializedName("third_screen_quality")
    private String thirdScreenQuality;

    // 1/4 屏幕的目标质量编码
    @SerializedName("quarter_screen_quality")
    private String quarterScreenQuality;


    // Field Name: 50_low_quality_increment
    // 原始的质量是小于50质量图增加的质量值
    @SerializedName("50_low_quality_increment")
    private String lowQualityIncrement;

    // Field Name: 60_medium_quality_increment
    // 原始质量是参于50-60质量图增加的质量值。
    // 关于60的定义：是质量值接近50，并且大于50的图的定义，并不一定是要等于60
    @SerializedName("60_medium_quality_increment")
    private String mediumQualityIncrement;

    // Field Name: 70_high_quality_increment
    // 原始质量是参于60-70质量图增加的质量值。
    // 关于70的定义：是质量值接近60，并且大于60的图的定义，并不一定是要等于70
    @SerializedName("70_high_quality_increment")
    private String highQualityIncrement;

    // Field Name: 80_over_high_quality_increment
    // 原始质量是参于70-80质量图增加的质量值。
    // 关于80的定义：是质量值接近70，并且大于70的图的定义，并不一定是要等于80
    @SerializedName("80_over_high_quality_increment")
    private String overHighQualityIncrement;

    /**
     * Returns null when full_screen_quality is missing, because no fallback like those in
     * GlideOptimizeParams is applied here.
     */
    public String getFullScreenQuality() {
        return fullScreenQuality;
    }

    public void setFullScreenQuality(String fullScreenQuality) {
        this.fullScreenQuality = fullScreenQuality;
    }

    public String getHalfScreenQuality() {
        return halfScreenQuality;
    }

    public void setHalfScreenQuality(String halfScreenQuality) {
        this.halfScreenQuality = halfScreenQuality;
    }

    public String getThirdScreenQuality() {
        return thirdScreenQuality;
    }

    public void setThirdScreenQuality(String thirdScreenQuality) {
        this.thirdScreenQuality = thirdScreenQuality;
    }

    public String getQuarterScreenQuality() {
        return quarterScreenQuality;
    }

    public void setQuarterScreenQuality(String quarterScreenQuality) {
        this.quarterScreenQuality = quarterScreenQuality;
    }

    public String getLowQualityIncrement() {
        return lowQualityIncrement;
    }

    public void setLowQualityIncrement(String lowQualityIncrement) {
        this.lowQualityIncrement = lowQualityIncrement;
    }

    public String getMediumQualityIncrement() {
        return mediumQualityIncrement;
    }

    public void setMediumQualityIncrement(String mediumQualityIncrement) {
        this.mediumQualityIncrement = mediumQualityIncrement;
    }

    public String getHighQualityIncrement() {
        return highQualityIncrement;
    }

    public String getOverHighQualityIncrement() {
        return overHighQualityIncrement;
    }

    public void setOverHighQualityIncrement(String overHighQualityIncrement) {
        this.overHighQualityIncrement = overHighQualityIncrement;
    }

    /**
     * Placed after the over-high pair, but it writes the same field that getHighQualityIncrement
     * reads.
     */
    public void setHighQualityIncrement(String highQualityIncrement) {
        this.highQualityIncrement = highQualityIncrement;
    }
}
