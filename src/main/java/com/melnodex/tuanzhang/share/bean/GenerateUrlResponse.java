package com.melnodex.tuanzhang.share.bean;

import java.util.List;

/**
 * Answer to GenerateUrlRequest: the share link, the goods and its materials.
 */
public class GenerateUrlResponse extends ShareApiResponse<GenerateUrlResponse.ResultBean> {

    /**
     * The share link with its goods and materials.
     */
    public static class ResultBean {
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }


        private String shortUrl;

        private GoodsDetailBean goodsDetail;

        private MaterialInfo materialInfo;

        public String getShortUrl() {
            return shortUrl;
        }

        public void setShortUrl(String shortUrl) {
            this.shortUrl = shortUrl;
        }

        public GoodsDetailBean getGoodsDetail() {
            return goodsDetail;
        }

        public void setGoodsDetail(GoodsDetailBean goodsDetail) {
            this.goodsDetail = goodsDetail;
        }

        public MaterialInfo getMaterialInfo() {
            return materialInfo;
        }

        public void setMaterialInfo(MaterialInfo materialInfo) {
            this.materialInfo = materialInfo;
        }

        /**
         * The goods being shared; prices are in fen.
         */
        public static class GoodsDetailBean {
            private String goodsDesc;

            public String getGoodsDesc() {
                return goodsDesc;
            }

            public void setGoodsDesc(String goodsDesc) {
                this.goodsDesc = goodsDesc;
            }


            private String goodsName;

            private String goodsThumbnailUrl;

            private List<String> goodsGalleryUrls;

            private long minGroupPrice;

            private long minNormalPrice;

            private long couponDiscount;

            private boolean hasCoupon;

            public String getGoodsName() {
                return goodsName;
            }

            public void setGoodsName(String goodsName) {
                this.goodsName = goodsName;
            }

            public String getGoodsThumbnailUrl() {
                return goodsThumbnailUrl;
            }

            public void setGoodsThumbnailUrl(String goodsThumbnailUrl) {
                this.goodsThumbnailUrl = goodsThumbnailUrl;
            }

            public List<String> getGoodsGalleryUrls() {
                return goodsGalleryUrls;
            }

            public void setGoodsGalleryUrls(List<String> goodsGalleryUrls) {
                this.goodsGalleryUrls = goodsGalleryUrls;
            }

            public long getMinGroupPrice() {
                return minGroupPrice;
            }

            public void setMinGroupPrice(long minGroupPrice) {
                this.minGroupPrice = minGroupPrice;
            }

            public long getMinNormalPrice() {
                return minNormalPrice;
            }

            public void setMinNormalPrice(long minNormalPrice) {
                this.minNormalPrice = minNormalPrice;
            }

            public long getCouponDiscount() {
                return couponDiscount;
            }

            public void setCouponDiscount(long couponDiscount) {
                this.couponDiscount = couponDiscount;
            }

            public boolean isHasCoupon() {
                return hasCoupon;
            }

            public void setHasCoupon(boolean hasCoupon) {
                this.hasCoupon = hasCoupon;
            }
        }

        /**
         * Images, videos and texts the goods can be shared with.
         */
        public static class MaterialInfo {

            private List<ImageVO> imageVOList;

            private List<VideoVO> videoVoList;

            private List<TextMaterial> textVOList;

            public List<ImageVO> getImageVOList() {
                return imageVOList;
            }

            public void setImageVOList(List<ImageVO> imageVOList) {
                this.imageVOList = imageVOList;
            }

            public List<VideoVO> getVideoVoList() {
                return videoVoList;
            }

            public void setVideoVoList(List<VideoVO> videoVoList) {
                this.videoVoList = videoVoList;
            }

            public List<TextMaterial> getTextVOList() {
                return textVOList;
            }

            public void setTextVOList(List<TextMaterial> textVOList) {
                this.textVOList = textVOList;
            }

            /**
             * One material image.
             */
            public static class ImageVO {

                private String imageUrl;

                private int source;

                public String getImageUrl() {
                    return imageUrl;
                }

                public void setImageUrl(String imageUrl) {
                    this.imageUrl = imageUrl;
                }

                public int getSource() {
                    return source;
                }

                public void setSource(int source) {
                    this.source = source;
                }
            }

            /**
             * One material video and its thumbnail.
             */
            public static class VideoVO {

                private String url;

                private String thumbnail;

                private int source;

                public String getUrl() {
                    return url;
                }

                public void setUrl(String url) {
                    this.url = url;
                }

                public String getThumbnail() {
                    return thumbnail;
                }

                public void setThumbnail(String thumbnail) {
                    this.thumbnail = thumbnail;
                }

                public int getSource() {
                    return source;
                }

                public void setSource(int source) {
                    this.source = source;
                }
            }
        }
    }
}
