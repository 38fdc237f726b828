/*
 * Builds a send-only reply to a push, whose body is the text "code,message". The constructor runs
 * after the base constructor has applied the annotation's properties, so the command id passed in
 * replaces the annotation's cmdID. It also sets the task id and copies the code and message into
 * the properties Bundle. msgId and bizType are only held for the getters and toString; req2buf
 * sends the payload, and replies are ignored.
 */
package com.valdanor.basiccomponent.titan.task;

import android.os.RemoteException;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.property.TaskProperty;

/**
 * Push response task; the request body is formed as:
 * code,message
 */

@Deprecated
@TaskProperty(cmdID = 2, path = "/push", reserve = 8, retryCount = 0, sendOnly = true)
public class PushResponseTaskWrapper extends TitanTaskWrapper {

    private static final String TAG = "Titan.PushResponseTaskWrapper";
    private String payload;
    private String msgId;
    private int bizType;

    public PushResponseTaskWrapper(int cmdId, int taskId,
                                   int bizType, String msgId,
                                   int code, String message) {
        // Overwrites the "cmd_id" that the annotation set in the base constructor, so the caller's
        // value is the one that is sent.
        this.setCmdID(cmdId);
        this.setTaskId(taskId);
        this.bizType = bizType;
        this.msgId = msgId;
        // For code 200 and message "ok" the body is "200,ok"; a null message becomes the text
        // "null".
        payload = code + "," + message;
        // Writes into the live Bundle returned by getProperties, so these two keys travel with the
        // task properties as well as in the body.
        this.getProperties().putInt("push_response_code", code);
        this.getProperties().putString("push_response_message", message);
    }

    public String getPayload() {
        return payload;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getBizType() {
        return bizType;
    }

    @Override
    public byte[] doReq2Buf() {
        return payload.getBytes();
    }

    @Override
    protected void doOnTaskStart() throws RemoteException {
        PLog.d(TAG, "Push response start.");
    }

    @Override
    public void doOnTaskEnd(int errType, int errCode) throws RemoteException {
        if (errType != 0) {
            PLog.d(TAG, "Send push response failed. ErrorType: %d, ErrorCode: %d", errType, errCode);
        }
    }

    @Override
    public String toString() {
        return "PushResponseTaskWrapper{" +
                "payload='" + payload + '\'' +
                ", msgId='" + msgId + '\'' +
                ", bizType=" + bizType +
                '}';
    }

    @Override
    public int doBuf2Resp(byte[] data, int type) {
        // The reply is ignored and 0 is returned every time.
        return 0;
    }
}
