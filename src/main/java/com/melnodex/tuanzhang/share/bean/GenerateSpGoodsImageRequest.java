/*
 * Parameter bean with the same scene code, domain, goods id, page scene and extraInfo map fields
 * as GenerateRedUrlRequest, plus an spUrl string. Each setter stores its argument unchanged, with
 * no validation.
 */
package com.melnodex.tuanzhang.share.bean;

import java.util.Map;

public class GenerateSpGoodsImageRequest {
    private long sceneCode;//场景码
    private String domain;//页面域名
    private long goodsId;//商品ID
    /**
     * Primitive int, so a page scene that was never set reads 0.
     */
    private int generateUrlScene;//使用页面
    /**
     * Stores the caller's map reference, not a copy, so edits to that map after setting are
     * visible here.
     */
    private Map<String, Object> extraInfo;//额外字段
    /**
     * The only field absent from GenerateRedUrlRequest; it stays null until set.
     */
    private String spUrl;//口令详情

    public long getSceneCode() {
        return sceneCode;
    }

    public void setSceneCode(long sceneCode) {
        this.sceneCode = sceneCode;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public int getGenerateUrlScene() {
        return generateUrlScene;
    }

    public void setGenerateUrlScene(int generateUrlScene) {
        this.generateUrlScene = generateUrlScene;
    }

    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Map<String, Object> extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getSpUrl() {
        return spUrl;
    }

    public void setSpUrl(String spUrl) {
        this.spUrl = spUrl;
    }
}
