/*
 * Public-field holder for a detection's extra JSON, app id, ticket and verified flag.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.entity;

public class DetectInfo {
    public String extraInfoJson;
    public String faceAppId;
    public String ticket;
    public boolean verified;
}
