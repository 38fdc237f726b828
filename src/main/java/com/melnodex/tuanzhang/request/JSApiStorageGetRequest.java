/*
 * Holds a bucket name and a condition string, both null when not set; nothing here parses the
 * condition.
 */
package com.melnodex.tuanzhang.request;

public class JSApiStorageGetRequest {

    private String bucket;
    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getBucket() {
        return bucket;
    }

    private String condition;
    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }
}
