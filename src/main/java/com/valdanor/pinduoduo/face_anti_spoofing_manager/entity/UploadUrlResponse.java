package com.valdanor.pinduoduo.face_anti_spoofing_manager.entity;

/**
 * Server answer to an upload: the verdict, the ticket and the texts shown on rejection.
 */
public class UploadUrlResponse {
    public Integer identifyResult;
    public String ticket;
    public int rejectCode;
    public String rejectShowTextMain;
    public String rejectShowTextSub;
}
