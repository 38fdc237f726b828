/*
 * Holds a goods id and a group id as boxed Longs, null when unset, plus free-form extra data.
 */
package com.melnodex.tuanzhang.request;

import com.google.gson.JsonObject;

public class JSApiNewShareGoodsRequest {
    private Long goodsId;
    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public Long getGoodsId() {
        return goodsId;
    }

    private Long duoGroupId;
    public void setDuoGroupId(Long duoGroupId) {
        this.duoGroupId = duoGroupId;
    }

    public Long getDuoGroupId() {
        return duoGroupId;
    }

    /**
     * Kept as an untyped Gson tree, and its keys are not checked here.
     */
    private JsonObject ext;
    public void setExt(JsonObject ext) {
        this.ext = ext;
    }

    public JsonObject getExt() {
        return ext;
    }
}
