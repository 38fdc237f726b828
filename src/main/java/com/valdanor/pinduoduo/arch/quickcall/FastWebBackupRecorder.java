/*
 * Builds a backup copy of a quick call under a fresh trace id and keeps it in a static map keyed
 * by the caller's trace id. recordBackup tags the request with a HeraModel marked as a backup and
 * builds the call. It stores the call only when the built request carries a FastWebDetailModel
 * tag, which it flags as a backup retry and links to the caller's callback flag.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.StringUtils;
import com.valdanor.pinduoduo.fastweb.FastWebDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.HeraModel;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class FastWebBackupRecorder {

    /**
     * Keyed by the caller's traceId; recording twice under the same traceId replaces the earlier
     * call.
     */
    private static HashMap<String, QuickCall> backupQuickcalls = new HashMap<>();

    public static void recordBackup(String traceId, AtomicBoolean hasCallbackThisRequest, QuickCall.QuickCallBuilder quickCallBuilder) {
        if (TextUtils.isEmpty(traceId)) {
            return;
        }
        HeraModel heraModel = new HeraModel();
        // The cut below keeps only the first 32 characters of the prefixed id.
        String backupRetryTraceId = "fastweb" + StringUtils.generateUuid();
        // trace ids are limited to 32 characters
        if (backupRetryTraceId.length() > 32) {
            backupRetryTraceId = backupRetryTraceId.substring(0, 32);
        }
        heraModel.traceId = backupRetryTraceId;
        heraModel.isBackupRequest = true;
        quickCallBuilder.requestBuilder.tag(HeraModel.class, heraModel);

        QuickCall quickCall = quickCallBuilder.build();
        // Reads the FastWebDetailModel tag of the built request; without one, nothing is stored or
        // logged and the built call is dropped.
        FastWebDetailModel fastWebDetailModel = FastWebRequestMonitor.getModelFromResponse(quickCall.getRequest());
        if (fastWebDetailModel != null) {
            fastWebDetailModel.is_backup_retry_request = true;
            fastWebDetailModel.has_callback_this_request = hasCallbackThisRequest;
            backupQuickcalls.put(traceId, quickCall);

            Logger2.info("FastWebQuickcallManager", "recordBackUpQuickcall:traceId:%s ,backupTrackId:%s", traceId, backupRetryTraceId);


        }

    }


}
