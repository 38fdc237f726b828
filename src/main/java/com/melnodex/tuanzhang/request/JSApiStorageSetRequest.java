package com.melnodex.tuanzhang.request;

import java.util.List;

/**
 * storageSet: the rows to write into one bucket (a table of the page's store).
 */
public class JSApiStorageSetRequest {

    private String bucket;
    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getBucket() {
        return bucket;
    }

    private List<JSApiStorageSetRequestDataItem> data;
    public void setData(List<JSApiStorageSetRequestDataItem> data) {
        this.data = data;
    }

    public List<JSApiStorageSetRequestDataItem> getData() {
        return data;
    }

    /**
     * One row of a bucket: key0 identifies it, key1..key4 are optional extra keys.
     */
    public static class JSApiStorageSetRequestDataItem {

        private String key0;
        public void setKey0(String key0) {
            this.key0 = key0;
        }

        public String getKey0() {
            return key0;
        }

        private String key1;
        public void setKey1(String key1) {
            this.key1 = key1;
        }

        public String getKey1() {
            return key1;
        }

        private String key2;
        public void setKey2(String key2) {
            this.key2 = key2;
        }

        public String getKey2() {
            return key2;
        }

        private String key3;
        public void setKey3(String key3) {
            this.key3 = key3;
        }

        public String getKey3() {
            return key3;
        }

        private String key4;
        public void setKey4(String key4) {
            this.key4 = key4;
        }

        public String getKey4() {
            return key4;
        }

        private String value;
        public void setValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
