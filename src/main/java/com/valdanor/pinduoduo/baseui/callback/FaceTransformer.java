/*
 * Hook whose result FaceCallbacks.applyTransform returns in place of the given DialogInfo.
 */
package com.valdanor.pinduoduo.baseui.callback;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.ui.DialogInfo;

public interface FaceTransformer {
    DialogInfo decorate(DialogInfo info);
}
