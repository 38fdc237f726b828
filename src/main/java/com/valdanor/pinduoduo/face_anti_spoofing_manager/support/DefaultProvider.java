/*
 * Fallback Provider used by ProviderHolder when no provider class was set. It returns empty
 * strings for every id and a service from FaceInitShell.createDummy.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.support;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.SpoofingModel;
import com.valdanor.pinduoduo.faceantispoofing.init.FaceInitShell;

public class DefaultProvider implements Provider {

    @Override
    public SpoofingModel getService() {
        return (SpoofingModel) FaceInitShell.createDummy(SpoofingModel.class);
    }

    @Override
    public String getAppId() {
        return "";
    }

    @Override
    public String getSceneId() {
        return "";
    }

    @Override
    public String getUserId() {
        return "";
    }
}
