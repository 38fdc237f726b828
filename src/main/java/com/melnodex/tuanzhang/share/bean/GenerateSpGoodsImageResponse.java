package com.melnodex.tuanzhang.share.bean;

/**
 * Answer to GenerateSpGoodsImageRequest: the goods image with its share code.
 */
public class GenerateSpGoodsImageResponse extends ShareApiResponse<GenerateSpGoodsImageResponse.ResultBean> {

    /**
     * The generated image.
     */
    public static class ResultBean {

        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }
}
