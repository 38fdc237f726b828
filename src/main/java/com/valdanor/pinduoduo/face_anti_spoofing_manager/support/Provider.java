/*
 * Supplies the SpoofingModel service and the app, scene and user ids.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.support;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.SpoofingModel;

public interface Provider {
    SpoofingModel getService();

    String getAppId();

    String getSceneId();

    String getUserId();
}
