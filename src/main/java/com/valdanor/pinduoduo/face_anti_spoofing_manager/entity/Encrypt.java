package com.valdanor.pinduoduo.face_anti_spoofing_manager.entity;

/**
 * Encrypted request/response envelope.
 */
public class Encrypt {
    public String bizContent;
    public String envlp;
    public String random;
    public long timestamp;
    public String sign;

    public void setSign(String sign) {
        this.sign = sign;
    }
}
