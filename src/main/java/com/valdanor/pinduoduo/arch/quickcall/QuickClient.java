package com.valdanor.pinduoduo.arch.quickcall;

import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.c.QuickCallBizLogic;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.fastweb.FastWebDetailModel;
import com.valdanor.pinduoduo.net_base.hera.util.ThrowableUtils;
import com.valdanor.pinduoduo.net_base.hera.model.HeraModel;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.aj;
import okhttp3.ak;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs prepared calls and turns their raw responses into HttpQuickResponse objects, recording
 * timings on a HeraModel or FastWebDetailModel when one is given.
 */
public final class QuickClient {
    private final com.google.a.f gson;

    QuickClient(com.google.a.f gson) {
        this.gson = gson;
    }


    /**
     * Enqueues call with an optional local timer. A timeout of zero or less posts no timer, so
     * only the call's own failure or response can end it. With fastCallback the callback is
     * wrapped in MainCallback together with model, and markRequestFinished is not called here.
     */
    public <T> void enqueueAsync(final okhttp3.f call, final QuickCall quickCall, boolean fastCallback, final QuickCall.QuickCallback<T> responseCallback, SafeHandler handler, final long timeout, final HeraModel model) {
        markRequestStart(model);
        final QuickCall.QuickCallback<T> wrapCallback = fastCallback ? new QuickCall.MainCallback<>(responseCallback, model) : responseCallback;
        // Only the first of timeout, failure and response is handled
        final AtomicBoolean hasTimeout = new AtomicBoolean(false);
        // One-element array so the anonymous callback below can read the timer. It stays null when
        // no timer is posted.
        final Runnable timeoutTask[] = {null};
        if (timeout > 0) {
            timeoutTask[0] = new Runnable() {
                @Override
                public void run() {
                    if (hasTimeout.compareAndSet(false, true)) {
                        // The flag is read back through isTimedOut before convertResponse.
                        quickCall.setTimedOut(true);
                        Logger2.warn("QuickClient", "timeout in quickcall timeout:" + timeout + "ms");
                        wrapCallback.onFailure(new IOException("timeout in quickcall timeout:" + timeout + "ms"));
                    }
                }
            };
            handler.postTaskDelayed("requestTimeout", timeoutTask[0], timeout);
        }
        call.enqueue(new okhttp3.g() {
            @Override
            public void onFailure(okhttp3.f call, IOException e) {
                // Winning here removes the pending timer so it cannot report a second failure.
                if (hasTimeout.compareAndSet(false, true)) {
                    if (timeoutTask[0] != null) {
                        handler.removeTask(timeoutTask[0]);
                    }
                    recordResult(model, -1, ThrowableUtils.getExceptionInfo(e), null);
                    wrapCallback.onFailure(e);
                    if (!fastCallback) {
                        markRequestFinished(model);
                    }
                } else {
                    // Lost the race: the timeout already reported failure, so this is only
                    // recorded, with -41601, and the callback is not called again.
                    recordResult(model, -41601, ThrowableUtils.getExceptionInfo(e), null);

                    if (call != null && call.request() != null && call.request().a() != null) {
                        Logger2.warn("QuickClient", "ignore this onFailure:%s,because has Timeout", call.request().a().toString());
                    }
                    if (!fastCallback) {
                        markRequestFinished(model);
                    }
                }

            }

            @Override
            public void onResponse(final okhttp3.f call, aj response) {
                if (hasTimeout.compareAndSet(false, true)) {
                    if (timeoutTask[0] != null) {
                        handler.removeTask(timeoutTask[0]);
                    }

                    IOException ioException = null;
                    HttpQuickResponse httpResponse = null;
                    // Uses responseCallback rather than wrapCallback so the type argument comes
                    // from the caller's own class; a generic wrapper class would give a type
                    // variable instead of the concrete type.
                    Type type = resolveResponseType(responseCallback);
                    try {
                        // Must run before any parsing so that, with fastCallback, the body is
                        // already buffered.
                        protectReadOnMain(response, fastCallback);
                        Type parseType = com.google.a.b.b_2.d(type);
                        try {
                            // Skips convertResponse if quickCall was already marked timed out;
                            // parseResponse below still runs.
                            if (!quickCall.isTimedOut()) {
                                httpResponse = QuickCallBizLogic.getInstance().convertResponse(response, parseType, quickCall);
                            } else {
                                Logger2.info("QuickClient", "async timeout  ignore processResponse");
                            }
                        } catch (QuickCallException e) {
                            String url = "";
                            if (response != null && response.a() != null && response.a().a() != null) {
                                url = response.a().a().toString();
                            }
                            Logger2.info("QuickClient", "hit NeedReturnException:%s,url:%s ,return", e.getMessage(), url);
                            // A QuickCallException ends handling here: no result is recorded and
                            // neither callback method runs.
                            return;
                        }

                        // Null means convertResponse returned null or was skipped, so fall back to
                        // the plain parse. parseCost is only measured on this path.
                        if (httpResponse == null) {
                            long startParseTs = SystemClock.elapsedRealtime();
                            httpResponse = parseResponse(response, parseType);

                            if (model != null) {
                                model.parseCost = SystemClock.elapsedRealtime() - startParseTs;
                            }
                        }
                    } catch (IOException e) {
                        ioException = e;
                        httpResponse = null;
                    }

                    if (null != httpResponse) {
                        recordResult(model, httpResponse.getCode(), "", httpResponse);
                        wrapCallback.onResponse(httpResponse);
                        if (!fastCallback) {
                            markRequestFinished(model);
                        }
                    } else {
                        recordResult(model, -41500, ThrowableUtils.getExceptionInfo(ioException), null);
                        wrapCallback.onFailure(ioException);
                        if (!fastCallback) {
                            markRequestFinished(model);
                        }
                    }
                } else {
                    // Lost the race to the timeout: recorded with -41601 and not delivered.
                    recordResult(model, -41601, "", null);
                    if (call != null && call.request() != null && call.request().a() != null) {
                        Logger2.warn("QuickClient", "ignore this onResponse:%s,because has Timeout", call.request().a().toString());
                    }
                    if (!fastCallback) {
                        markRequestFinished(model);
                    }
                }
            }
        });
    }

    /**
     * Enqueues without a local timer. Duplicate delivery is guarded by the hasCallbackThisRequest
     * flag of the FastWebDetailModel attached to the call, if there is one.
     */
    public <T> void enqueue(final okhttp3.f call, boolean fastCallback, final QuickCall.QuickCallback<T> responseCallback) {
        final QuickCall.QuickCallback<T> wrapCallback = fastCallback ? new QuickCall.MainCallback<>(responseCallback, null) : responseCallback;
        call.enqueue(new okhttp3.g() {
            @Override
            public void onFailure(okhttp3.f call, IOException e) {
                FastWebDetailModel webDetailModel = FastWebRequestMonitor.getModelFromCall(call);
                // With no model this fresh flag always lets the first compareAndSet succeed, so
                // the callback always runs.
                AtomicBoolean hasCallback = new AtomicBoolean(false);
                if (webDetailModel != null) {
                    webDetailModel.callbackTs = SystemClock.elapsedRealtime();
                    webDetailModel.errorMsg = (e != null ? e.getMessage() : "");
                    hasCallback = webDetailModel.hasCallbackThisRequest;
                }
                // Only the first delivery for this request reaches the callback and is reported as
                // valid; later ones are reported with isValidReport false.
                if (hasCallback.compareAndSet(false, true)) {
                    if (webDetailModel != null) {
                        webDetailModel.isValidReport = true;
                        FastWebRequestMonitor.getInstance().report(webDetailModel);
                    }
                    wrapCallback.onFailure(e);
                } else {
                    if (webDetailModel != null) {
                        webDetailModel.isValidReport = false;
                        FastWebRequestMonitor.getInstance().report(webDetailModel);
                    }
                }
            }

            @Override
            public void onResponse(okhttp3.f call, aj response) {
                HttpQuickResponse httpResponse = null;
                IOException ioException = null;
                Type type = resolveResponseType(responseCallback);

                try {
                    protectReadOnMain(response, fastCallback);
                    Type parseType = com.google.a.b.b_2.d(type);
                    httpResponse = parseResponse(response, parseType);
                } catch (IOException e) {
                    ioException = e;
                }

                // Looked up after parsing, so callbackTs includes the parse time.
                FastWebDetailModel webDetailModel = FastWebRequestMonitor.getModelFromCall(call);
                AtomicBoolean hasCallback = new AtomicBoolean(false);
                if (null != httpResponse) {
                    if (webDetailModel != null) {
                        webDetailModel.callbackTs = SystemClock.elapsedRealtime();
                        webDetailModel.code = httpResponse.getCode();
                        hasCallback = webDetailModel.hasCallbackThisRequest;
                        httpResponse.attachModel(webDetailModel);
                    }
                    // 判断是否已回调过
                    if (hasCallback.compareAndSet(false, true)) {
                        if (webDetailModel != null) {
                            webDetailModel.isValidReport = true;
                            FastWebRequestMonitor.getInstance().report(webDetailModel);
                        }
                        wrapCallback.onResponse(httpResponse);
                    } else {
                        if (webDetailModel != null) {
                            webDetailModel.isValidReport = false;
                            FastWebRequestMonitor.getInstance().report(webDetailModel);
                        }
                        // The losing response is never handed to a callback, so it is closed here.
                        closeQuietly(httpResponse.getRawResponse());
                    }
                } else {
                    if (webDetailModel != null) {
                        webDetailModel.callbackTs = SystemClock.elapsedRealtime();
                        webDetailModel.errorMsg = ioException != null ? ioException.getMessage() : "";
                        hasCallback = webDetailModel.hasCallbackThisRequest;
                    }

                    if (hasCallback.compareAndSet(false, true)) {
                        if (webDetailModel != null) {
                            webDetailModel.isValidReport = true;
                            FastWebRequestMonitor.getInstance().report(webDetailModel);
                        }
                        wrapCallback.onFailure(ioException);
                    } else {
                        if (webDetailModel != null) {
                            webDetailModel.isValidReport = false;
                            FastWebRequestMonitor.getInstance().report(webDetailModel);
                        }
                    }
                }
            }
        });

    }

    /**
     * Any Throwable from closing is only logged, so it never escapes a network callback.
     */
    private void closeQuietly(aj r) {
        try {
            if (null != r && null != r.g()) {
                r.g().close();
                if (r.a() != null) {
                    Logger2.warn("QuickClient", "safeClose:%s", r.a().a());
                }
            }
        } catch (Throwable e) {
            Logger2.error("QuickClient", "safeClose:%s", e.getMessage());
        }
    }

    /**
     * Synchronous path with no local timer. An IOException from execute propagates before any
     * result is recorded. Unlike the async path, a QuickCallException is logged and falls through
     * to the plain parse.
     */
    public <T> HttpQuickResponse<T> executeSync(okhttp3.f call, Type bodyType, QuickCall quickCall, HeraModel model) throws IOException {
        HttpQuickResponse<T> httpQuickResponse = null;
        markRequestStart(model);
        aj response = call.execute();
        try {
            if (!quickCall.isTimedOut()) {
                httpQuickResponse = QuickCallBizLogic.getInstance().convertResponse(response, bodyType, quickCall);
            } else {
                Logger2.info("QuickClient", " hasTimeout ignore processResponse");
            }
        } catch (QuickCallException e) {
            String url = "";
            if (response != null && response.a() != null && response.a().a() != null) {
                url = response.a().a().toString();
            }
            Logger2.error("QuickClient", " execute hit NeedReturnException:%s,url:%s", e.getMessage(), url);
        }

        if (httpQuickResponse == null) {
            long parseStartTs = SystemClock.elapsedRealtime();
            httpQuickResponse = parseResponse(response, bodyType);

            if (model != null) {
                model.parseCost = SystemClock.elapsedRealtime() - parseStartTs;
            }

            recordResult(model, httpQuickResponse != null ? httpQuickResponse.getCode() : 0, "", httpQuickResponse);

            markRequestFinished(model);
            return httpQuickResponse;
        } else {
            recordResult(model, httpQuickResponse.getCode(), "", httpQuickResponse);
            markRequestFinished(model);
            return httpQuickResponse;
        }
    }

    /**
     * Reports to FastWebRequestMonitor on success and on IOException, then rethrows the exception.
     * code is -1 when there is no parsed response.
     */
    public <T> HttpQuickResponse<T> executeAndParse(okhttp3.f call, Type bodyType) throws IOException {
        FastWebDetailModel webDetailModel = FastWebRequestMonitor.getModelFromCall(call);
        if (webDetailModel != null) {
            webDetailModel.callStartTs = SystemClock.elapsedRealtime();
        }
        try {
            HttpQuickResponse<T> httpQuickResponse = parseResponse(call.execute(), bodyType);
            if (webDetailModel != null) {
                webDetailModel.callbackTs = SystemClock.elapsedRealtime();
                webDetailModel.code = httpQuickResponse != null ? httpQuickResponse.getCode() : -1;
                if (httpQuickResponse != null) {
                    httpQuickResponse.attachModel(webDetailModel);
                }

                FastWebRequestMonitor.getInstance().report(webDetailModel);
            }

            return httpQuickResponse;
        } catch (IOException e) {
            if (webDetailModel != null) {
                webDetailModel.callbackTs = SystemClock.elapsedRealtime();
                webDetailModel.errorMsg = e.getMessage();
                FastWebRequestMonitor.getInstance().report(webDetailModel);
            }
            throw e;
        }
    }


    /**
     * Uses elapsedRealtime, so durations against resultTime and finishTime are unaffected by
     * wall-clock changes.
     */
    public static void markRequestStart(HeraModel model) {
        if (model != null) {
            model.requestStartTime = SystemClock.elapsedRealtime();
            if (model.mirrorEnabled) {
                model.mirrorRequestStartTime = model.requestStartTime;
            }
        }
    }

    /**
     * Body depends on type: ak and aj are passed through, byte[] gets body.e(), 204, 205 or Void
     * leave it null, String gets body.g(), and JSONObject, JSONArray or any other type is parsed
     * from that string. An unsuccessful response carries body.g() as message and a null body.
     * JSONException and RuntimeException come back as IOException.
     */
    public HttpQuickResponse parseResponse(aj rawResponse, Type type) throws IOException {
        // Thrown before the try, so it stays an IllegalArgumentException and is not wrapped.
        if (type == HttpQuickResponse.class) {
            throw new IllegalArgumentException("Can't use generic type of <Response>, maybe you need <okhttp3.Response> ?");
        }
        Map<String, Object> extras = new HashMap<>();
        Object serializable = null;
        String msg = null;

        try {
            ak body = rawResponse.g();
            // Only ak and aj keep rawResponse itself. All other types get a rebuilt response whose
            // body is a RawResponseBody made from body.a() and body.b().
            aj wrapResponse =  (type == ak.class || type == aj.class) ?
                    rawResponse :
                    rawResponse.h().a(new QuickCall.RawResponseBody(body.a(), body.b())).a();
            if (!wrapResponse.c()) {
                msg = body.g();
            } else {
                if (type == ak.class) {
                    serializable = body;
                } else if (type == aj.class) {
                    serializable = wrapResponse;
                } else if (type != null && "byte[]".equals(type.toString())) {
                    serializable = body.e();
                } else if (rawResponse.b() == 204 || rawResponse.b() == 205 || type == Void.class) {
                    body.close();
                } else {
                    serializable = body.g();
                    if (type != String.class) {
                        if (type == JSONObject.class) {
                            serializable = new JSONObject((String) serializable);
                        } else if (type == JSONArray.class) {
                            serializable = new JSONArray((String) serializable);
                        } else {
                            serializable = gson.a((String) serializable, type);
                        }
                    }
                }
            }
            return new HttpQuickResponse(wrapResponse, serializable, msg, null, extras, null);
        } catch (JSONException | RuntimeException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the first type argument of a QuickCallback interface the callback's class implements
     * directly. Superclasses are not searched, so an inherited interface or a null callback gives
     * Object.class.
     */
    public static Type resolveResponseType(final QuickCall.QuickCallback callback) {
        Type type = Object.class;
        if (callback != null) {
            Type[] types = callback.getClass().getGenericInterfaces();
            for (Type type1 : types) {
                if (type1 instanceof ParameterizedType) {
                    ParameterizedType parameterizedType = (ParameterizedType) type1;
                    if (parameterizedType.getRawType() == QuickCall.QuickCallback.class) {
                        type = parameterizedType.getActualTypeArguments()[0];
                        break;
                    }
                }
            }
        }
        return type;
    }

    // Peeks the whole body so that later reads do not hit the network
    private static void protectReadOnMain(aj response, boolean fastCallback) {
        if (fastCallback && response != null) {
            try {
                // Failures are only logged, and parsing still goes ahead.
                response.a(Long.MAX_VALUE).g();
            } catch (Throwable t) {
                Logger2.error("QuickClient", "protectReadOnMain:%s", t.getMessage());
            }
        }
    }

    /**
     * Mirror fields copy the primary ones. callbackTime is set only when mirroring or recording is
     * on.
     */
    public static void recordResult(HeraModel model, int resultCode, String errorMessage, HttpQuickResponse response) {
        if (model != null) {
            model.resultTime = SystemClock.elapsedRealtime();
            model.resultCode = resultCode;
            model.resultMessage = errorMessage;

            if (model.mirrorEnabled) {
                model.mirrorResultTime = model.resultTime;
                model.mirrorResultCode = model.resultCode;
                model.mirrorResultMessage = model.resultMessage;
            }
            if (model.mirrorEnabled || model.recordEnabled) {
                model.callbackTime = SystemClock.elapsedRealtime();
            }

        }
    }

    /**
     * Only models with mirroring or recording enabled get finishTime and are passed to recordModel
     * under requestKey; others are left untouched.
     */
    public static void markRequestFinished(HeraModel model) {
        if (model != null && (model.mirrorEnabled || model.recordEnabled)) {
            model.finishTime = SystemClock.elapsedRealtime();
            QuickCallBizLogic.getInstance().recordModel(model.requestKey, model);
        }
    }

}
