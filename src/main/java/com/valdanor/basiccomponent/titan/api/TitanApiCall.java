/*
 * Sends an API request over the Titan long-link service and turns the outcome into one callback.
 * enqueue asks ApiNetChannelSelector whether the long link may be used. If it may,
 * sendTaskUseTitanNew starts the task through Titan's service proxy with an IPC callback built by
 * castCallBackNew. If not, the caller gets onResponse at once, with an error code from
 * sceneToErrorCode and no response. The IPC callback fills in the shared RequestDetailModel,
 * decompresses the body, sets canRetry and reports the end before it delivers the result.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.logger.Logger2;
import com.valdanor.basiccomponent.titan.ReportApiCompat;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.api.exception.InvalidParamException;
import com.valdanor.basiccomponent.titan.api.exception.TitanApiException;
import com.valdanor.basiccomponent.titan.api.helper.ApiNetChannelSelector;
import com.valdanor.pinduoduo.basekit.util.ByteUtils;
import com.valdanor.pinduoduo.net_base.hera.model.NetworkOptExpModel;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TitanApiCall {
    private static final String TAG = "TitanApiCall";
    private TitanApiRequest request;
    private RequestDetailModel requestDetailModel;
    /**
     * Stays true until the IPC onResponse recomputes it, so it reflects the outcome only after
     * that callback has run; the big-body path returns before recomputing it.
     */
    private boolean canRetry = true;
    /**
     * Holds -1 until startApi returns; 0 from startApi means no task was started, and any other
     * value tags both the start report and the end report.
     */
    private long taskId = -1;
    /**
     * Filled with a copy of the caller's entries, so later changes to the caller's map don't reach
     * this call; only TraceId is read here, and the whole map goes to onApiStart.
     */
    private Map<String, String> requestExtensionMaps = new HashMap();
    /**
     * castCallBackNew substitutes this when it is given no callback; it only logs, so any result
     * or failure sent to it is dropped.
     */
    private TitanApiCallBack DEFAULT_CALLBACK = new TitanApiCallBack() {
        @Override
        public void onFailure(TitanApiCall titanApiCall, Exception exc) {
            Logger2.warn(TitanApiCall.TAG, "DEFAULT_CALLBACK onFailure req:%s", titanApiCall.request);
        }

        @Override
        public void onResponse(TitanApiCall titanApiCall, int errorCode, TitanApiResponse titanApiResponse) {
            Logger2.warn(TitanApiCall.TAG, "DEFAULT_CALLBACK onResponse req:%s", titanApiCall.request);
        }
    };

    /**
     * Passed to onFailure when the service answers with a big-body error code; the message carries
     * errorMsg, which is also recorded with the selector.
     */
    public static class BigBodyException extends Exception {
        public BigBodyException(String message) {
            super(message);
        }
    }

    public TitanApiRequest request() {
        return this.request;
    }

    /**
     * Meaningful only after the IPC callback has run; see the retry rules in its onResponse.
     */
    public boolean canRetry() {
        return this.canRetry;
    }

    public static TitanApiCall newCall(TitanApiRequest titanApiRequest) {
        return newCallWithExtensionMaps(titanApiRequest, null, null);
    }

    /**
     * Both map and requestDetailModel may be null: a null map becomes empty, and a null model just
     * skips all timing and detail recording.
     */
    public static TitanApiCall newCallWithExtensionMaps(TitanApiRequest titanApiRequest, Map<String, String> map, RequestDetailModel requestDetailModel) {
        return new TitanApiCall(titanApiRequest, map, requestDetailModel);
    }

    private TitanApiCall(TitanApiRequest titanApiRequest, Map<String, String> map, RequestDetailModel requestDetailModel) {
        // A null request is kept rather than rejected; enqueue later reports it through onFailure
        // with InvalidParamException.
        if (titanApiRequest == null) {
            Logger2.error(TAG, "req param is null.");
        }
        this.request = titanApiRequest;
        this.requestDetailModel = requestDetailModel;
        if (map == null) {
            map = new HashMap<>();
        }
        this.requestExtensionMaps.putAll(map);
    }

    /**
     * Returns with no callback at all when titanApiCallBack is null. A callback can arrive on this
     * thread before enqueue returns (null request, long link refused, taskId 0, startApi throwing)
     * or later from the IPC stub.
     */
    public void enqueue(final TitanApiCallBack titanApiCallBack) {
        if (titanApiCallBack == null) {
            Logger2.error(TAG, "callback is null.");
            return;
        }
        if (this.request == null) {
            Logger2.error(TAG, "request is null.");
            titanApiCallBack.onFailure(this, new InvalidParamException("request is null"));
            return;
        }
        // Passed to canUseLongLink, and whatever value it holds afterwards is mapped by
        // sceneToErrorCode; left at 0 it maps to 10000, because 0 matches no case.
        AtomicInteger atomicInteger = new AtomicInteger(0);
        boolean canUseLongLink = ApiNetChannelSelector.getInstance().canUseLongLink(this.request, atomicInteger);
        Logger2.info(TAG, "url:%s, use new proto, canUseLongLink:%s", this.request.url, Boolean.valueOf(canUseLongLink));
        if (canUseLongLink) {
            try {
                if (this.requestDetailModel != null) {
                    // Timing starts just before the task is sent, so the detail model's start time
                    // covers the long-link round trip.
                    this.requestDetailModel.requestStartTime = SystemClock.elapsedRealtime();
                    this.requestDetailModel.useLongLink = true;
                }
                sendTaskUseTitanNew(this.request, titanApiCallBack, this.requestExtensionMaps);
                return;
            } catch (TitanApiException e) {
                titanApiCallBack.onFailure(this, e);
                return;
            }
        }
        if (this.requestDetailModel != null) {
            this.requestDetailModel.requestStartTime = SystemClock.elapsedRealtime();
            this.requestDetailModel.useLongLink = false;
        }
        // Long link refused: the caller gets the mapped error code with a null response, no task
        // is started, and no start or end report is made.
        titanApiCallBack.onResponse(this, sceneToErrorCode(atomicInteger.get()), null);
    }

    /**
     * Maps a channel-selector scene to a TitanApiErrorCode value, and several scenes share a code:
     * 4, 5, 6 and 106 all become TITAN_NOT_CONNECTED. An unknown scene is logged and offset by
     * 10000, so scene 13 yields 10013.
     */
    private int sceneToErrorCode(int scene) {
        int value = TitanApiErrorCode.TITAN_SUCCESS.getValue();
        switch (scene) {
            case 1:
                return TitanApiErrorCode.TTIAN_DISABLE_BY_LOCAL.getValue();
            case 2:
                return TitanApiErrorCode.TITAN_DISABLE_BY_SERVER.getValue();
            case 3:
                return TitanApiErrorCode.TITAN_INVALID_URL.getValue();
            case 4:
            case 5:
            case 6:
            case 106:
                return TitanApiErrorCode.TITAN_NOT_CONNECTED.getValue();
            case 7:
                return TitanApiErrorCode.TITAN_NOT_FOUND_API.getValue();
            case 8:
                return TitanApiErrorCode.TITAN_API_NEED_AUTH.getValue();
            case 9:
                return TitanApiErrorCode.TITAN_API_ABKEY_MISMATCH.getValue();
            case 10:
                return TitanApiErrorCode.TITAN_API_APP_VERSION_MISTMATCH.getValue();
            case 11:
                return TitanApiErrorCode.TITAN_FAILED_TOO_MUCH_ON_THIS_API.getValue();
            case 12:
            case 103:
                return TitanApiErrorCode.TITAN_UNSUPPORT_HOST.getValue();
            default:
                switch (scene) {
                    case 100:
                    case 101:
                    case 102:
                        return TitanApiErrorCode.TITAN_INVALID_URL.getValue();
                    case 104:
                        return TitanApiErrorCode.TITAN_API_HIT_FAST_REJECT.getValue();
                    case 105:
                        return TitanApiErrorCode.TITAN_API_HIT_BLACKLIST.getValue();
                    case 107:
                        return TitanApiErrorCode.TITAN_API_DEBUG_DISABLE.getValue();
                    default:
                        switch (scene) {
                            case 110:
                                return TitanApiErrorCode.TITAN_INTERNAL_EXCEPTION.getValue();
                            case 111:
                                return TitanApiErrorCode.TITAN_API_BIG_BODY.getValue();
                            default:
                                Logger2.error(TAG, "unsupport scene:%d", Integer.valueOf(scene));
                                return scene + 10000;
                        }
                }
        }
    }

    private long sendTaskUseTitanNew(TitanApiRequest titanApiRequest, TitanApiCallBack titanApiCallBack, Map<String, String> map) throws TitanApiException {
        // A missing TraceId entry is sent to startApi as an empty string, not null.
        String traceId = map.get("TraceId");
        if (traceId == null) {
            traceId = "";
        }
        this.taskId = Titan.getServiceProxy().startApi(titanApiRequest, castCallBackNew(titanApiCallBack, this), traceId);
        // A taskId of 0 means the service started no task. The caller is told TITAN_NOT_CONNECTED
        // at once, the detail model is switched back to not using the long link, and no start
        // report is made.
        if (this.taskId == 0) {
            Logger2.info(TAG, "sendTaskUseTitanNew taskid = 0");
            if (this.requestDetailModel != null) {
                this.requestDetailModel.useLongLink = false;
            }
            if (titanApiCallBack != null) {
                titanApiCallBack.onResponse(this, TitanApiErrorCode.TITAN_NOT_CONNECTED.getValue(), null);
            }
            return this.taskId;
        }
        // The start is reported only for a real task, keyed by the same taskId that the IPC
        // callback later passes to onApiEnd.
        ReportApiCompat.onApiStart(this.taskId, titanApiRequest.getMethod(), titanApiRequest.getHeaders(), map);
        return this.taskId;
    }

    private ITitanApiIPCCallBack castCallBackNew(final TitanApiCallBack titanApiCallBack, final TitanApiCall titanApiCall) {
        final TitanApiCallBack callBackOrDefault = titanApiCallBack == null ? this.DEFAULT_CALLBACK : titanApiCallBack;
        if (titanApiCallBack == null) {
            Logger2.warn(TAG, "titanCb is null, use default.");
        }
        // The remote service invokes this stub. Its body is wrapped in a catch of Throwable, so
        // errors are logged and not thrown back across the binder call; if a step fails, the
        // caller's callback is not invoked.
        return new ITitanApiIPCCallBack.Stub() {
            @Override
            public void onResponse(int errorCode, String errorMsg, TitanApiResponse titanApiResponse, int sendState) throws RemoteException {
                TitanApiResponse parseTitanApiResponse;
                try {
                    // Detail fields are copied only when both the response and the detail model
                    // exist, and the experiment JSON is parsed only when it is non-empty.
                    if (titanApiResponse != null && TitanApiCall.this.requestDetailModel != null) {
                        TitanDetailModel titanDetailModel = titanApiResponse.titanDetailModel;
                        String networkOptExpModelJson = titanApiResponse.networkOptExpModelJson;
                        if (!TextUtils.isEmpty(networkOptExpModelJson)) {
                            TitanApiCall.this.requestDetailModel.networkOptExpModel = NetworkOptExpModel.toNetworkOptExpModel(networkOptExpModelJson);
                        }
                        if (titanDetailModel != null) {
                            TitanApiCall.this.requestDetailModel.llSendTs = titanDetailModel.LL_send_ts;
                            TitanApiCall.this.requestDetailModel.llRespTs = titanDetailModel.LL_resp_ts;
                            TitanApiCall.this.requestDetailModel.hasSend = titanDetailModel.hasSend;
                        }
                    }
                    // An invalid response is treated as no response at all
                    TitanApiResponse validResponse = (titanApiResponse == null || titanApiResponse.isValidResp) ? titanApiResponse : null;
                    // Big-body errors short-circuit the rest of the handling: errorMsg is recorded
                    // with the selector and the caller gets BigBodyException. Neither canRetry nor
                    // the end report is updated on this path.
                    if (TitanApiErrorCode.isBigBodyErrorCode(errorCode)) {
                        if (!TextUtils.isEmpty(errorMsg)) {
                            ApiNetChannelSelector.getInstance().putBigBodyApi(errorMsg);
                        }
                        if (callBackOrDefault != null) {
                            callBackOrDefault.onFailure(titanApiCall, new BigBodyException("BigBodyApis:" + errorMsg));
                            return;
                        }
                        return;
                    }
                    // Only a valid response is decompressed; otherwise the result stays null and
                    // the call is handled as having no response.
                    if (validResponse != null) {
                        parseTitanApiResponse = TitanApiCall.this.parseTitanApiResponse(validResponse);
                    } else {
                        parseTitanApiResponse = validResponse;
                    }
                    // A fast-reject code still leads to a normal onResponse; errorMsg is recorded
                    // with the selector as well.
                    if (TitanApiErrorCode.isFastRejectErrorCode(errorCode)) {
                        Logger2.info(TitanApiCall.TAG, "url:%s, fast reject:(%d, %s)", TitanApiCall.this.request.getUrl(), Integer.valueOf(errorCode), errorMsg);
                        ApiNetChannelSelector.getInstance().addFastRejectApi(errorMsg);
                    }
                    boolean equalsIgnoreCase = "POST".equalsIgnoreCase(TitanApiCall.this.request.method);
                    int statusCode = -1;
                    // Without a response, a retry needs a retryable error code and also approval
                    // from RetryLogicManager, given the send state, the URL and whether the method
                    // is POST. With a response, a retry is allowed only for a redirect status. In
                    // the no-response case, statusCode stays -1 for the log and the end report.
                    if (parseTitanApiResponse == null) {
                        TitanApiCall.this.canRetry = TitanApiErrorCode.errorCodeCanRetry(errorCode);
                        TitanApiCall.this.canRetry = TitanApiCall.this.canRetry && RetryLogicManager.getInstance().canRetry(sendState, TitanApiCall.this.request.getUrl(), equalsIgnoreCase);
                    } else {
                        TitanApiCall.this.canRetry = TitanApiErrorCode.isRedirectErrorCode(parseTitanApiResponse.code());
                        statusCode = parseTitanApiResponse.code;
                    }
                    Logger2.info(TitanApiCall.TAG, "url:%s, taskId:%d, errorCode:%d, statusCode:%d responseisNull:%s isPostMethod:%s sendState:%d", TitanApiCall.this.request.getUrl(), Long.valueOf(TitanApiCall.this.taskId), Integer.valueOf(errorCode), Integer.valueOf(statusCode), Boolean.valueOf(parseTitanApiResponse == null), Boolean.valueOf(equalsIgnoreCase), Integer.valueOf(sendState));
                    // The end report is made before the caller's callback runs, and it carries
                    // headers and the decompressed body only when a response exists.
                    ReportApiCompat.onApiEnd(TitanApiCall.this.taskId, errorCode, statusCode, parseTitanApiResponse != null ? parseTitanApiResponse.headers : null, parseTitanApiResponse != null ? parseTitanApiResponse.getBodyBytes() : null);
                    callBackOrDefault.onResponse(titanApiCall, errorCode, parseTitanApiResponse);
                } catch (Throwable th) {
                    Logger2.error(TitanApiCall.TAG, "url:%s, Throwable:%s", TitanApiCall.this.request.url, Log.getStackTraceString(th));
                }
            }
        };
    }

    /**
     * Returns the response unchanged when it has no body. Otherwise it builds a copy with the same
     * code, headers and request, marks it not compressed, and swaps in the gunzipped bytes when
     * the original was compressed.
     */
    private TitanApiResponse parseTitanApiResponse(TitanApiResponse titanApiResponse) {
        if (titanApiResponse == null) {
            return null;
        }
        if (titanApiResponse.getBodyBytes() != null) {
            TitanApiResponse.Builder bodyBytes = TitanApiResponse.with().code(titanApiResponse.getCode()).headers(titanApiResponse.getHeaders()).request(titanApiResponse.getRequest()).isGizpCompressed(false).bodyBytes(titanApiResponse.getBodyBytes());
            if (titanApiResponse.isGizpCompressed) {
                Logger2.info(TAG, "unCompressBodyStart:" + titanApiResponse.getBodyBytes().length);
                // If unGzip returns null, the log shows length 0 and the rebuilt response carries
                // a null body.
                byte[] unGzip = ByteUtils.unGzip(titanApiResponse.getBodyBytes());
                StringBuilder sb = new StringBuilder();
                sb.append("unCompressBodyEnd:");
                sb.append(unGzip != null ? unGzip.length : 0);
                Logger2.info(TAG, sb.toString());
                bodyBytes.bodyBytes(unGzip);
            }
            return bodyBytes.build();
        }
        return titanApiResponse;
    }
}
