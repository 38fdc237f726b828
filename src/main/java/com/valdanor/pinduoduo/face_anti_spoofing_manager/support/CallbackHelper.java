/*
 * Delivers a check's final ResultCode to a ResultCallback at most once per helper.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.support;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.ResultCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ResultCode;

public class CallbackHelper {

    private ResultCallback callback;
    private boolean sent;

    public CallbackHelper(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns true only on the first call; later calls return false and send nothing. A SUCCESS
     * code goes to onSuccess with the ticket as its result string, and any other code goes to
     * onError with its message and recoverable flag. The callback reference is then dropped.
     */
    public boolean sendResult(ResultCode result, String ticket) {
        if (sent) {
            return false;
        }
        Logger2.info("FaceAntiSpoofing.CallbackHelper",
                "send result: " + result.getCode() + " " + result.getMessage());
        sent = true;
        if (callback != null) {
            if (ResultCode.SUCCESS.getCode() == result.getCode()) {
                callback.onSuccess(ResultCode.SUCCESS.getCode(), ticket);
            } else {
                callback.onError(result.getCode(), result.getMessage(), result.isRecoverable());
            }
        } else {
            Logger2.info("FaceAntiSpoofing.CallbackHelper",
                    "callback is null");
        }
        callback = null;
        return true;
    }
}
