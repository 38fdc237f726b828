package com.valdanor.pinduoduo.face_anti_spoofing_manager.entity;

import java.util.List;

/**
 * Server digest that sets up one check: salts, liveness type and actions, flash colours.
 */
public class DigestInfo {
    public String metaId;
    public String personName;
    public String imageSalt;
    public String zipSalt;
    public String videoSalt;
    public int livenessType;
    public List<Integer> livenessActionList;
    public List<String> livenessColorList;
    public float suggestMinFaceRatio;
    public boolean uploadVideo;

    public boolean checkValid() {
        return metaId != null && imageSalt != null && zipSalt != null && videoSalt != null;
    }

    public List<Integer> getFasTypes() {
        return livenessActionList;
    }

    public int getLastLivenessActionType() {
        return livenessActionList == null || livenessActionList.isEmpty()
                ? -1 : livenessActionList.get(livenessActionList.size() - 1);
    }
}
