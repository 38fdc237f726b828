package com.melnodex.tuanzhang.share.bean;

/**
 * Answer to GenerateImageRequest: the share image.
 */
public class GenerateImageResponse extends ShareApiResponse<GenerateImageResponse.ResultBean> {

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
