/*
 * Mutable parameter bean with a scene code, page domain, goods id, page scene int and an open
 * extraInfo map, where each setter stores its value as given.
 */
package com.melnodex.tuanzhang.share.bean;

import java.util.Map;

public class GenerateRedUrlRequest {
    /**
     * Primitive long, so an unset scene code reads 0 rather than null.
     */
    private long sceneCode;//场景码
    private String domain;//页面域名
    private long goodsId;//商品ID
    /**
     * The setter keeps the caller's map reference, not a copy, so later edits to that map show
     * through this object.
     */
    private Map<String, Object> extraInfo;//额外字段
    private int generateUrlScene;//使用页面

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

    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Map<String, Object> extraInfo) {
        this.extraInfo = extraInfo;
    }

    public int getGenerateUrlScene() {
        return generateUrlScene;
    }

    public void setGenerateUrlScene(int generateUrlScene) {
        this.generateUrlScene = generateUrlScene;
    }
}
