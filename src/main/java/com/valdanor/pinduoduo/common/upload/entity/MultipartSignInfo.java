/*
 * Records the state of a multipart upload signature: upload host, signature id and time, a
 * parallel flag, the file's size and last-modified time, a set of integers and a part count. Every
 * field has a plain getter and setter with no checks, so callers must keep the values consistent.
 * toString joins all eight fields into one semicolon-separated line.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MultipartSignInfo {
    //上传地址
    private String uploadHost;
    //分片签名id

    private String signId;


    //签名时间
    private long signTime;
    private boolean parallel;
    private long fileSize;
    private long lastModified;
    private Set<Integer> partSet;
    private int partNum;

    /**
     * Starts with non-null strings and a non-null set, so the getters and toString can be used
     * right after construction.
     */
    public MultipartSignInfo(){
        signId =  "";
        uploadHost =  "";
        signTime = 0;
        parallel = false;
        fileSize = 0;
        lastModified =  0;
        // A copy-on-write set lets several threads add entries while another thread iterates or
        // prints the set. The cost is a full copy of the set on each write.
        partSet = new CopyOnWriteArraySet<>();
        partNum = 0;
    }

    public long getSignTime() {
        return signTime;
    }

    public void setSignTime(long signTime) {
        this.signTime = signTime;
    }
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }


    public boolean getParallel() {
        return parallel;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }


    /**
     * Replaces the set with the caller's own instance. After that, thread behaviour depends on the
     * kind of set passed in.
     */
    public void setPartSet(Set<Integer> set) {
        partSet = set;
    }

    public Set<Integer> getPartSet() {
        return partSet;
    }

    public int getPartNum() {
        return partNum;
    }

    public void setPartNum(int partNo) {
        partNum = partNo;
    }

    public String getSignId() {
        return signId;
    }

    public void setSignId(String signId) {
        this.signId = signId;
    }

    public String getUploadHost() {
        return uploadHost;
    }

    public void setUploadHost(String uploadHost) {
        this.uploadHost = uploadHost;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public String toString() {
        return "isParallel:" + parallel + ";partSet:" +partSet.toString() + ";partNum:" + partNum + ";signId:" + signId + ";uploadHost:" + uploadHost + ";fileSize:" + fileSize
                + ";lastModified:" + lastModified + ";signTime:" + signTime;
    }
}
