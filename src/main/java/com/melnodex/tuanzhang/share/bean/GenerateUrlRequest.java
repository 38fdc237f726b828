package com.melnodex.tuanzhang.share.bean;

import java.util.Map;

/**
 * Body of the coupon share-link request.
 */
public class GenerateUrlRequest {

    private String token;

    private String goodsId;

    private boolean generateShortUrl;

    private long sectionId;

    private String sectionName;

    private String zsDuoId;

    private Map<String, String> extraInfo;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public boolean getGenerateShortUrl() {
        return generateShortUrl;
    }

    public void setGenerateShortUrl(boolean generateShortUrl) {
        this.generateShortUrl = generateShortUrl;
    }

    public long getSectionId() {
        return sectionId;
    }

    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public String getZsDuoId() {
        return zsDuoId;
    }

    public void setZsDuoId(String zsDuoId) {
        this.zsDuoId = zsDuoId;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Map<String, String> extraInfo) {
        this.extraInfo = extraInfo;
    }
}
