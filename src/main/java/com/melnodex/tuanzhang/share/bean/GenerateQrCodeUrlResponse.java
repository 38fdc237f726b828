package com.melnodex.tuanzhang.share.bean;

/**
 * Answer to GenerateQrCodeUrlRequest: the QR-code image.
 */
public class GenerateQrCodeUrlResponse extends ShareApiResponse<GenerateQrCodeUrlResponse.ResultBean> {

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
