/*
 * Carries the result of an image upload: the original image's URL, width, height, size and eTag,
 * plus the URL, width, height and size of a processed copy. A response comes only from the nested
 * builder, because the response constructor and the builder constructor are both private. The
 * builder's setters chain in any order, and build() copies every field into the response at once.
 * Any value that is never set stays null or 0. Only the URL has a getter; the other values can be
 * seen only through toString.
 */
package com.valdanor.pinduoduo.common.upload.entity;

public class ImageUploadResponse {

    /**
     * 原图URL
     */
    private String url;

    private long width;

    private long height;

    private long size;

    private String eTag;

    /**
     * 处理后的图片URL
     */
    private String processedUrl;

    private long processedWidth;
    private long processedHeight;
    private long processedSize;

    public String getUrl() {
        return url;
    }

    /**
     * Copies all nine builder fields. A field added to the builder must also be copied here, or it
     * keeps its default in every response.
     */
    private ImageUploadResponse(ImageUploadResponseBuilder builder) {
        url = builder.url;
        width = builder.width;
        height = builder.height;
        eTag = builder.eTag;
        processedUrl = builder.processedUrl;
        size = builder.size;
        processedSize = builder.processedSize;
        processedHeight = builder.processedHeight;
        processedWidth = builder.processedWidth;
    }

    @Override
    public String toString() {
        return "ImageUploadResponse{" +
                "url='" + url + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", size=" + size +
                ", eTag='" + eTag + '\'' +
                ", processedWidth='" + processedWidth + '\'' +
                ", processedHeight='" + processedHeight + '\'' +
                ", processedSize='" + processedSize + '\'' +
                ", processedUrl='" + processedUrl + '\'' +
                '}';
    }

    /**
     * Mutable collector of response values. build() can be called more than once, and each call
     * produces a separate response from the current values.
     */
    public static class ImageUploadResponseBuilder {

        private String url;

        private long width;

        private long height;

        private String eTag;

        /**
         * 处理后的图片URL
         */
        private String processedUrl;
        /**
         * 上传文件的大小
         */
        private long size;

        /**
         * 处理后的图片大小
         */
        private long processedSize;
        /**
         * 处理后的图片宽度
         */
        private long processedWidth;
        /**
         * 处理后的图片高度
         */
        private long processedHeight;

        private ImageUploadResponseBuilder() {
        }

        public static ImageUploadResponseBuilder create() {
            return new ImageUploadResponseBuilder();
        }

        public ImageUploadResponse build() {
            return new ImageUploadResponse(this);
        }

        public ImageUploadResponseBuilder setWidth(long width) {
            this.width = width;
            return this;
        }

        public ImageUploadResponseBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public ImageUploadResponseBuilder setHeight(long height) {
            this.height = height;
            return this;
        }

        public ImageUploadResponseBuilder setETag(String eTag) {
            this.eTag = eTag;
            return this;
        }

        public ImageUploadResponseBuilder setProcessedUrl(String processedUrl) {
            this.processedUrl = processedUrl;
            return this;
        }

        /**
         * The parameter is named size, but it fills processedSize; the original image's size is
         * set through setSize.
         */
        public ImageUploadResponseBuilder setProcessedSize(long size) {
            this.processedSize = size;
            return this;
        }

        public ImageUploadResponseBuilder setSize(long size) {
            this.size = size;
            return this;
        }

        public ImageUploadResponseBuilder setProcessedHeight(long height) {
            this.processedHeight = height;
            return this;
        }

        public ImageUploadResponseBuilder setProcessedWidth(long width) {
            this.processedWidth = width;
            return this;
        }

    }
}
