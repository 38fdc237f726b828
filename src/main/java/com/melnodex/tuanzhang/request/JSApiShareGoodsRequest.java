/*
 * Holds the arguments of a share-goods JS API call: a goods id, a group id, a guide flag and a
 * free-form JSON object of extra values. All four fields use wrapper or object types, so each
 * stays null when absent instead of defaulting to 0 or false. Callers must check goodsId,
 * duoGroupId or guide for null before unboxing them.
 */
package com.melnodex.tuanzhang.request;

import com.google.gson.JsonObject;

public class JSApiShareGoodsRequest {
    /**
     * 商品ID
     */
    private Long goodsId;

    /**
     * 多多团ID
     */
    private Long duoGroupId;

    /**
     * 是否需要引导
     */
    private Boolean guide;

    /**
     * 其他传递参数
     */
    private JsonObject ext;

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }
    public Long getGoodsId() {
        return goodsId;
    }

    public void setDuoGroupId(Long duoGroupId) {
        this.duoGroupId = duoGroupId;
    }
    public Long getDuoGroupId() {
        return duoGroupId;
    }

    public void setGuide(Boolean guide) {
        this.guide = guide;
    }
    public Boolean getGuide() {
        return guide;
    }

    public void setExt(JsonObject ext) {
        this.ext = ext;
    }
    public JsonObject getExt() {
        return ext;
    }
}
