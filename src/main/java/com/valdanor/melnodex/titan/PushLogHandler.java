/*
 * Handles Titan push messages that ask the app to upload its logs. handleMessage checks the
 * message and its body, parsePushLog turns the JSON body into a PushLogModel and filters it, and a
 * model that survives triggers LogHelper.uploadLog with its date and uuid. The handler instance
 * keeps a synchronized set of timestamps it has already seen, so a repeated push with the same
 * timestamp is dropped for as long as this instance lives.
 */
package com.valdanor.melnodex.titan;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.melnodex.api.LogHelper;
import com.melnodex.tuanzhang.app.PddApp;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PushLogHandler implements ITitanPushHandler {
    private static final String TAG = "PushLogHandler";
    //用户timestamp去重
    private Set<Long> receivedTimestamps = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * Returns false only for a null message or an empty body; once a body is present it returns
     * true, even when parsing gives null, the push is filtered out, or a Throwable is caught.
     */
    @Override
    public boolean handleMessage(TitanPushMessage titanPushMessage) {
        try {
            if (titanPushMessage == null) {
                Logger2.warn(TAG, "handleMessage titanPushMessage is null");
                return false;
            }
            String msgBody = titanPushMessage.msgBody;
            if (TextUtils.isEmpty(msgBody)) {
                Logger2.warn(TAG, "handleMessage msgBody is empty");
                return false;
            }
            Logger2.info(TAG, "%s handleMessage msgBody %s\n" , PddActivityThread.currentProcessName(), msgBody);
            PushLogModel pushLogModel = PushLogHandler.this.parsePushLog(msgBody);
            if (pushLogModel != null) {
                String uuid = pushLogModel.getUuid();
                Logger2.info(TAG, "handleMessage uuid: %s", uuid);
                // Nothing is uploaded when parsePushLog returns null, which happens when the JSON
                // gives no model, the push targets another user and device, or the timestamp was
                // already seen.
                LogHelper.uploadLog(pushLogModel.getDate(), uuid);
            }
        } catch (Throwable e) {
            Logger2.warn(TAG, "handleMessage onReceivePushMessage:", e);
        }
        return true;
    }

    /**
     * The model passes if its userId equals the current user id as a string, or its pddId equals
     * the Titan id; for example, a push with another userId but this device's Titan id still
     * passes.
     */
    private PushLogModel parsePushLog(String json) {
        PushLogModel pushLogModel = null;
        try {
            pushLogModel = JsonFormatUtils.fromJson(json, PushLogModel.class);
            if (pushLogModel == null) {
                return pushLogModel;
            }
            // the push must target either the current user or the current device
            if (!TextUtils.equals(pushLogModel.getUserId(), String.valueOf(PddApp.getInstance().getUserId()))
                    && !TextUtils.equals(pushLogModel.getPddId(), PddApp.getInstance().getTitanId())) {
                return null;
            }
            Long timestamp = pushLogModel.getTimestamp();
            // A push without a timestamp skips the duplicate check and is never recorded.
            if (timestamp != null) {
                if (this.receivedTimestamps.contains(timestamp)) {
                    Logger2.info(TAG, "getPushLogModel, timestamp:" + timestamp);
                    return null;
                }
                // The value is recorded only after the contains check, so the first push with a
                // given timestamp passes and every later one with the same value returns null.
                this.receivedTimestamps.add(timestamp);
            }
        } catch (Exception e) {
            Logger2.warn(TAG, "getPushLogModel:", e);
        }

        return pushLogModel;
    }
}
