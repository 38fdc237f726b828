/*
 * Supplies the SDK settings: a new FaceAuthService on each getService call, the app ID from
 * PddApp, and fixed user and scene ID strings.
 */
package com.melnodex.tuanzhang.face_anti_spoofing;

import com.melnodex.tuanzhang.app.AppInfo;
import com.melnodex.tuanzhang.app.PddApp;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.support.Provider;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.SpoofingModel;

public class FasConfig implements Provider {

    @Override
    public SpoofingModel getService() {
        // Nothing is cached, so each call builds a fresh service with its own FaceNetworkClient.
        return new FaceAuthService();
    }

    @Override
    public String getAppId() {
        return PddApp.getInstance().getAppId();
    }

    @Override
    public String getUserId() {
        return "YOUR_FAS_USER_ID";
    }

    @Override
    public String getSceneId() {
        return "YOUR_FAS_SCENE_ID";
    }
}
