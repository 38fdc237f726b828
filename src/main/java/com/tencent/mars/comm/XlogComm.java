/*
 * Sends error reports to the tracker sink under a fixed module id.
 */
package com.tencent.mars.comm;

import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.ErrorReportParams;

import java.util.HashMap;
import java.util.Map;

public class XlogComm {
    private static final String TAG = "XlogComm";
    private static int xlogErrorModuleID = 100205;

    public static class C2Java {

        /**
         * Each call builds one error report with the given code and message and puts detailInfo
         * into the extras under the key "detail". Nothing is returned or retried.
         */
        public static void ReportXlogError(int errorCode, String errMsg, String detailInfo) {
            Map<String, String> detail = new HashMap<>();
            detail.put("detail", detailInfo);
            ErrorReportParams msg = new ErrorReportParams.ErrorReportParamsBuilder().addErrorCode(errorCode)
                    .addModule(xlogErrorModuleID).addErrorMessage(errMsg).setExtras(detail).build();
            TrackerManager.createSink().recordError(msg);
        }
    }
}
