/*
 * Single-method callback for SpoofingModel.fetchUrl, handed one string.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.model;

public interface UrlCallback {

    /**
     * desc 获取Url并回调
     */
    void onUrl(String download);

}
