/*
 * Pairs a bucket name with a list of object keys, set through a chaining builder and fixed into an
 * instance by build().
 */
package com.valdanor.pinduoduo.common.upload.entity;

import java.util.List;

public class UploadBucketInfo {

    private String bucket;
    private List<String> objectKeys;

    /**
     * Stores the list reference as given, without copying it, so later changes to that list show
     * up in this instance.
     */
    private UploadBucketInfo(UploadBucketInfoBuilder builder) {
        bucket = builder.bucket;
        objectKeys = builder.objectKeys;
    }

    public static class UploadBucketInfoBuilder {

        private String bucket;
        private List<String> objectKeys;

        public UploadBucketInfoBuilder setBucket(String bucket) {
            this.bucket = bucket;
            return this;
        }

        public UploadBucketInfoBuilder setObjectKeys(List<String> objectKeys) {
            this.objectKeys = objectKeys;
            return this;
        }

        public UploadBucketInfo build() {
            return new UploadBucketInfo(this);
        }
    }
}
