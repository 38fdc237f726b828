/*
 * Gson model of a response that carries a success flag, an error code and message, and a result
 * holding a list of pop-up items, each with a goods ID, image URL and jump URL. The error fields
 * accept both camelCase and snake_case JSON keys. Fields use nullable wrapper types so the
 * has-methods can tell a missing key from a default, while the primitive getters turn null into
 * false or 0. Every setter returns this so calls can be chained, and Serializable lets the whole
 * tree be passed on intact.
 */
package com.melnodex.tuanzhang.clipboard.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class QuerySplashInfoResp implements Serializable {
    private Result result;
    private Boolean success;
    /**
     * alternate lets Gson fill this field from either errorCode or error_code, so servers using
     * either spelling are read the same way.
     */
    @SerializedName(value = "errorCode", alternate = "error_code")
    private Integer errorCode;
    @SerializedName(value = "errorMsg", alternate = "error_msg")
    private String errorMsg;

    public Result getResult() {
        return result;
    }

    public QuerySplashInfoResp setResult(Result result) {
        this.result = result;
        return this;
    }

    public boolean hasResult() {
        return result != null;
    }

    public boolean isSuccess() {
        // A missing success key reads as false, so callers that must tell absent from false have
        // to check hasSuccess first.
        return this.success != null ? this.success : false;
    }

    public QuerySplashInfoResp setSuccess(Boolean success) {
        this.success = success;
        return this;
    }

    public boolean hasSuccess() {
        return success != null;
    }

    public int getErrorCode() {
        // Returns 0 when no error code arrived; hasErrorCode tells that case apart from a real
        // code of 0.
        return this.errorCode != null ? this.errorCode : 0;
    }

    public QuerySplashInfoResp setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public boolean hasErrorCode() {
        return errorCode != null;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public QuerySplashInfoResp setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    public boolean hasErrorMsg() {
        return errorMsg != null;
    }

    @Override
    public String toString() {
        // Prints fields in declaration order, with a trailing comma before the close, e.g.
        // QuerySplashInfoResp({result:null, success:true, errorCode:null, errorMsg:null, }).
        StringBuilder builder = new StringBuilder();
        builder.append("QuerySplashInfoResp({result:");
        builder.append(result);
        builder.append(", success:");
        builder.append(success);
        builder.append(", errorCode:");
        builder.append(errorCode);
        builder.append(", errorMsg:");
        builder.append(errorMsg);
        builder.append(", })");
        return builder.toString();
    }

    public static class Result implements Serializable {
        /**
         * Stays null when the key is missing, so getPopWindowList then returns null rather than an
         * empty list; check hasPopWindowList before iterating.
         */
        private List<SplashInfoItem> popWindowList;

        public List<SplashInfoItem> getPopWindowList() {
            return popWindowList;
        }

        public Result setPopWindowList(List<SplashInfoItem> popWindowList) {
            this.popWindowList = popWindowList;
            return this;
        }

        public boolean hasPopWindowList() {
            return popWindowList != null;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Result({popWindowList:");
            builder.append(popWindowList);
            builder.append(", })");
            return builder.toString();
        }
    }

    public static class SplashInfoItem implements Serializable {
        private Long goodsId;
        private String imageUrl;
        private String jumpUrl;

        public long getGoodsId() {
            // Unboxes to 0 when the ID is absent, e.g. an item that carries only image and jump
            // URLs reports goodsId 0.
            return this.goodsId != null ? this.goodsId : 0L;
        }

        public SplashInfoItem setGoodsId(Long goodsId) {
            this.goodsId = goodsId;
            return this;
        }

        public boolean hasGoodsId() {
            return goodsId != null;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public SplashInfoItem setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public boolean hasImageUrl() {
            return imageUrl != null;
        }

        public String getJumpUrl() {
            return jumpUrl;
        }

        public SplashInfoItem setJumpUrl(String jumpUrl) {
            this.jumpUrl = jumpUrl;
            return this;
        }

        public boolean hasJumpUrl() {
            return jumpUrl != null;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("SplashInfoItem({goodsId:");
            builder.append(goodsId);
            builder.append(", imageUrl:");
            builder.append(imageUrl);
            builder.append(", jumpUrl:");
            builder.append(jumpUrl);
            builder.append(", })");
            return builder.toString();
        }
    }
}
