/*
 * Receives requestDigest's result; a null DigestInfo means failure.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.model;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.DigestInfo;

public interface DigestCallback {

    void onDigestInfo(DigestInfo digestInfo);
}
