package com.valdanor.pinduoduo.face_anti_spoofing_manager.entity;

/**
 * Body of the image and video upload-url requests (BaseModel fills the params from it).
 */
public class UploadUrlRequest {
    public String faceAppId;
    public String metaId;
    public String ticket;
    public String imageUrl;
    public String videoUrl;
    public String imageInfoJson;
    public String extraInfoJson;
    public String livenessVersion;
    public int lastActionType;
    public Integer identifyResult;
}
