/*
 * Builds a send-only task whose body is one comma-separated text line carrying an event type, a
 * recipient list, a fixed 0, the sender id and the Base64 form of the content. The base
 * constructor fills the task properties from the annotation before this constructor builds the
 * line. req2buf then returns that line as bytes, doBuf2Resp ignores any reply, and the end
 * callback only logs when errType is nonzero.
 */
package com.valdanor.basiccomponent.titan.task;

import android.os.RemoteException;
import android.util.Base64;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.property.TaskProperty;

@Deprecated
@TaskProperty(cmdID = 265, magic = 5, path = "/common_event", reserve = 8, retryCount = 0, sendOnly = true)
public class CommonEventTaskWrapper extends TitanTaskWrapper {

    private static final String TAG = "CommonEventTaskWrapper";

    private int type;
    private String payload;
    private String base64Content;

    public CommonEventTaskWrapper(String fromGdId, String toList, int type, String content) {
        this.type = type;
        // NO_WRAP keeps the encoded text on one line, and the Base64 alphabet has no comma, so the
        // content cannot add fields; a null content throws here.
        this.base64Content = Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);
        // For type 3, toList "a;b", fromGdId "g1" and content "hi", the payload is
        // "3,a;b,0,g1,aGk=".
        this.payload = type + "," + toList + ","
                + "0" + "," +
                fromGdId + "," +
                base64Content;
    }

    public String getBase64Content() {return base64Content;}
    public int getType() {return type;}

    @Override
    protected byte[] doReq2Buf() throws RemoteException {
        PLog.v(TAG, "doReq2Buf, payload:%s", payload);
        return payload.getBytes();
    }

    @Override
    protected void doOnTaskStart() throws RemoteException {
        PLog.d(TAG, "common event task start.");
    }

    @Override
    protected void doOnTaskEnd(int errType, int errCode) throws RemoteException {
        // Zero errType counts as success and is not logged.
        if (errType != 0) {
            PLog.d(TAG, "Send common event task failed. ErrorType: %d, ErrorCode: %d", errType, errCode);
        }
    }

    @Override
    protected int doBuf2Resp(byte[] data, int type) throws RemoteException {
        return 0;
    }
}
