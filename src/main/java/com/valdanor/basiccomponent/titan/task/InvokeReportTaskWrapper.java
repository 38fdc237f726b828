/*
 * Builds a send-only report task whose body is a comma-separated line: the target path, a fixed 0,
 * the pddId from the app info provider (or "EMPTY") and the raw content. The base constructor
 * applies the annotation's properties first. req2buf returns the line as bytes, replies are
 * ignored, and only a nonzero errType at task end is logged.
 */
package com.valdanor.basiccomponent.titan.task;

import android.os.RemoteException;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.property.TaskProperty;

@Deprecated
@TaskProperty(cmdID = 264, magic = 5, path = "/invoke", reserve = 8, retryCount = 0, sendOnly = true)
public class InvokeReportTaskWrapper extends TitanTaskWrapper {

    private static final String TAG = "InvokeReportTaskWrapper";

    private String payload;
    private String content;

    public InvokeReportTaskWrapper(String toPath, String content) {
        this.content = content;
        // Read once at construction, so the Titan app delegate must already be available when the
        // task is created.
        String pddId = Titan.getAppDelegate().getAppInfoProvider().getPddId();
        // For toPath "/a", an empty or null pddId and content "x", the payload is "/a,0,EMPTY,x";
        // the content is not encoded, so any commas in it stay in the line.
        this.payload = toPath + "," + 0 + "," + (TextUtils.isEmpty(pddId) ? "EMPTY" : pddId) + "," + content;
    }

    public String getContent() {
        return content;
    }

    @Override
    protected byte[] doReq2Buf() throws RemoteException {
        return payload.getBytes();
    }

    @Override
    protected void doOnTaskStart() throws RemoteException {
        PLog.d(TAG, "Invoke report task start.");
    }

    @Override
    protected void doOnTaskEnd(int errType, int errCode) throws RemoteException {
        // Only failures are logged; a zero errType ends silently.
        if (errType != 0) {
            PLog.d(TAG, "Send invoke report task failed. ErrorType: %d, ErrorCode: %d", errType, errCode);
        }
    }

    @Override
    protected int doBuf2Resp(byte[] data, int type) throws RemoteException {
        return 0;
    }
}
