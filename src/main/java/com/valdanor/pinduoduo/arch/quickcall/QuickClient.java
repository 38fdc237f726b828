/*
 * Runs OkHttp calls and turns their responses into HttpQuickResponse objects, either through an
 * async callback or by blocking. enqueueAsync and executeSync write timing and result codes into a
 * HeraModel through markRequestStart, recordResult and markRequestFinished. Both first offer the
 * response to QuickCallBizLogic.convertResponse and use parseResponse only when that yields
 * nothing. enqueue and executeAndParse skip that step and instead report to FastWebRequestMonitor
 * through the FastWebDetailModel tied to the call. parseResponse chooses how to read the body from
 * a Type: async paths take it from the callback's generic argument via resolveResponseType, and
 * Gson handles any type it has no special case for.
 */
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

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuickClient {
    private final com.google.gson.Gson gson;

    /**
     * Package-private, so instances come from code in this package; the Gson instance is only used
     * by parseResponse for body types other than the special cases.
     */
    QuickClient(com.google.gson.Gson gson) {
        this.gson = gson;
    }


    /**
     * Starts HeraModel timing, arms an optional timer, then enqueues the call; the timer, OkHttp's
     * failure and OkHttp's response compete for one flag, and only the winner may call back, so
     * responseCallback is reached at most once from here.
     */
    public <T> void enqueueAsync(final okhttp3.Call call, final QuickCall quickCall, boolean fastCallback, final QuickCall.QuickCallback<T> responseCallback, SafeHandler handler, final long timeout, final HeraModel model) {
        markRequestStart(model);
        // With fastCallback the user callback is wrapped in MainCallback together with the model,
        // and the branches below then skip markRequestFinished themselves.
        final QuickCall.QuickCallback<T> wrapCallback = fastCallback ? new QuickCall.MainCallback<>(responseCallback, model) : responseCallback;
        // Only the first of timeout, failure and response is handled
        final AtomicBoolean hasTimeout = new AtomicBoolean(false);
        // A one-element array lets the anonymous callbacks read the task even though it is
        // assigned only inside the if, and stays null when no timer is armed.
        final Runnable timeoutTask[] = {null};
        // A timeout of zero or less arms no timer, so only failure and response race for the flag.
        if (timeout > 0) {
            timeoutTask[0] = new Runnable() {
                @Override
                public void run() {
                    // Winning here also marks quickCall as timed out, which convertResponse
                    // callers check through isTimedOut before converting.
                    if (hasTimeout.compareAndSet(false, true)) {
                        quickCall.setTimedOut(true);
                        Logger2.warn("QuickClient", "timeout in quickcall timeout:" + timeout + "ms");
                        wrapCallback.onFailure(new IOException("timeout in quickcall timeout:" + timeout + "ms"));
                    }
                }
            };
            // The task is removed again by whichever OkHttp callback wins, so a normal finish
            // within the timeout never fires it.
            handler.postTaskDelayed("requestTimeout", timeoutTask[0], timeout);
        }
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // Failure won: the timer is cancelled, and the result is recorded with code -1 and
                // the exception details before the callback runs.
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
                    // Failure lost, so the caller has already been told; this is only recorded
                    // with code -41601 and logged.
                    recordResult(model, -41601, ThrowableUtils.getExceptionInfo(e), null);

                    if (call != null && call.request() != null && call.request().url() != null) {
                        Logger2.warn("QuickClient", "ignore this onFailure:%s,because has Timeout", call.request().url().toString());
                    }
                    if (!fastCallback) {
                        markRequestFinished(model);
                    }
                }

            }

            @Override
            public void onResponse(final okhttp3.Call call, Response response) {
                // Response won, so it cancels the timer and is the only path that parses and
                // delivers this response.
                if (hasTimeout.compareAndSet(false, true)) {
                    if (timeoutTask[0] != null) {
                        handler.removeTask(timeoutTask[0]);
                    }

                    IOException ioException = null;
                    HttpQuickResponse httpResponse = null;
                    // The type is read from the caller's own callback, not wrapCallback, because
                    // resolveResponseType inspects the generic interfaces declared by that exact
                    // class and a MainCallback wrapper would not carry the caller's type argument.
                    Type type = resolveResponseType(responseCallback);
                    try {
                        // Must run before any parsing so that, in fast mode, the body is already
                        // buffered when reads happen.
                        protectReadOnMain(response, fastCallback);
                        // Gson's canonicalize turns the reflected type into Gson's own Type
                        // implementations before it is handed to convertResponse or parseResponse.
                        Type parseType = com.google.gson.internal.$Gson$Types.canonicalize(type);
                        try {
                            // If the timed-out flag is already set, conversion is skipped and the
                            // plain parse below is used instead.
                            if (!quickCall.isTimedOut()) {
                                httpResponse = QuickCallBizLogic.getInstance().convertResponse(response, parseType, quickCall);
                            } else {
                                Logger2.info("QuickClient", "async timeout  ignore processResponse");
                            }
                        } catch (QuickCallException e) {
                            String url = "";
                            if (response != null && response.request() != null && response.request().url() != null) {
                                url = response.request().url().toString();
                            }
                            Logger2.info("QuickClient", "hit NeedReturnException:%s,url:%s ,return", e.getMessage(), url);
                            return;
                        }

                        // A null from convertResponse, or a skipped conversion, falls back to
                        // parseResponse, and only this fallback is timed into parseCost.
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

                    // parseResponse either returns an object or throws, so a null here means
                    // ioException holds the cause.
                    if (null != httpResponse) {
                        recordResult(model, httpResponse.getCode(), "", httpResponse);
                        wrapCallback.onResponse(httpResponse);
                        if (!fastCallback) {
                            markRequestFinished(model);
                        }
                    } else {
                        // Parse failures are recorded with code -41500, kept apart from network
                        // failures (-1) and late arrivals (-41601).
                        recordResult(model, -41500, ThrowableUtils.getExceptionInfo(ioException), null);
                        wrapCallback.onFailure(ioException);
                        if (!fastCallback) {
                            markRequestFinished(model);
                        }
                    }
                } else {
                    // Response lost to the timer or an earlier failure: it is recorded with -41601
                    // and logged, and the caller gets nothing more.
                    recordResult(model, -41601, "", null);
                    if (call != null && call.request() != null && call.request().url() != null) {
                        Logger2.warn("QuickClient", "ignore this onResponse:%s,because has Timeout", call.request().url().toString());
                    }
                    if (!fastCallback) {
                        markRequestFinished(model);
                    }
                }
            }
        });
    }

    /**
     * Runs the call without a timer or HeraModel; a repeated callback is caught through the
     * FastWebDetailModel attached to the call, whose has_callback_this_request flag is shared by
     * whatever else holds that model.
     */
    public <T> void enqueue(final okhttp3.Call call, boolean fastCallback, final QuickCall.QuickCallback<T> responseCallback) {
        // MainCallback is given a null model here because this path records nothing into a
        // HeraModel.
        final QuickCall.QuickCallback<T> wrapCallback = fastCallback ? new QuickCall.MainCallback<>(responseCallback, null) : responseCallback;
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                FastWebDetailModel webDetailModel = FastWebRequestMonitor.getModelFromCall(call);
                // Without a model this fresh flag always wins its compareAndSet, so the callback
                // then always runs.
                AtomicBoolean hasCallback = new AtomicBoolean(false);
                if (webDetailModel != null) {
                    webDetailModel.callback_ts = SystemClock.elapsedRealtime();
                    webDetailModel.error_msg = (e != null ? e.getMessage() : "");
                    hasCallback = webDetailModel.has_callback_this_request;
                }
                // Winning the shared flag reports the model as valid and delivers the failure;
                // losing reports it as invalid and delivers nothing.
                if (hasCallback.compareAndSet(false, true)) {
                    if (webDetailModel != null) {
                        webDetailModel.is_valid_report = true;
                        FastWebRequestMonitor.getInstance().report(webDetailModel);
                    }
                    wrapCallback.onFailure(e);
                } else {
                    if (webDetailModel != null) {
                        webDetailModel.is_valid_report = false;
                        FastWebRequestMonitor.getInstance().report(webDetailModel);
                    }
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                HttpQuickResponse httpResponse = null;
                IOException ioException = null;
                // Unlike the failure path, parsing happens before the model lookup, so callback_ts
                // is stamped only after the body has been read.
                Type type = resolveResponseType(responseCallback);

                try {
                    protectReadOnMain(response, fastCallback);
                    Type parseType = com.google.gson.internal.$Gson$Types.canonicalize(type);
                    httpResponse = parseResponse(response, parseType);
                } catch (IOException e) {
                    ioException = e;
                }

                FastWebDetailModel webDetailModel = FastWebRequestMonitor.getModelFromCall(call);
                AtomicBoolean hasCallback = new AtomicBoolean(false);
                if (null != httpResponse) {
                    if (webDetailModel != null) {
                        webDetailModel.callback_ts = SystemClock.elapsedRealtime();
                        webDetailModel.code = httpResponse.getCode();
                        hasCallback = webDetailModel.has_callback_this_request;
                        // Putting the model into the response's extras lets the receiver of the
                        // response reach the same monitoring record.
                        httpResponse.attachModel(webDetailModel);
                    }
                    // 判断是否已回调过
                    if (hasCallback.compareAndSet(false, true)) {
                        if (webDetailModel != null) {
                            webDetailModel.is_valid_report = true;
                            FastWebRequestMonitor.getInstance().report(webDetailModel);
                        }
                        wrapCallback.onResponse(httpResponse);
                    } else {
                        if (webDetailModel != null) {
                            webDetailModel.is_valid_report = false;
                            FastWebRequestMonitor.getInstance().report(webDetailModel);
                        }
                        // The losing response is never handed to anyone, so its raw body is closed
                        // here to release the connection.
                        closeQuietly(httpResponse.getRawResponse());
                    }
                } else {
                    if (webDetailModel != null) {
                        webDetailModel.callback_ts = SystemClock.elapsedRealtime();
                        webDetailModel.error_msg = ioException != null ? ioException.getMessage() : "";
                        hasCallback = webDetailModel.has_callback_this_request;
                    }

                    // With no model the local flag always wins, so the parse failure is always
                    // delivered.
                    if (hasCallback.compareAndSet(false, true)) {
                        if (webDetailModel != null) {
                            webDetailModel.is_valid_report = true;
                            FastWebRequestMonitor.getInstance().report(webDetailModel);
                        }
                        wrapCallback.onFailure(ioException);
                    } else {
                        if (webDetailModel != null) {
                            webDetailModel.is_valid_report = false;
                            FastWebRequestMonitor.getInstance().report(webDetailModel);
                        }
                    }
                }
            }
        });

    }

    /**
     * Closes the raw body and logs its URL; any Throwable from closing or logging is logged and
     * swallowed so the caller's flow continues.
     */
    private void closeQuietly(Response r) {
        try {
            if (null != r && null != r.body()) {
                r.body().close();
                if (r.request() != null) {
                    Logger2.warn("QuickClient", "safeClose:%s", r.request().url());
                }
            }
        } catch (Throwable e) {
            Logger2.error("QuickClient", "safeClose:%s", e.getMessage());
        }
    }

    /**
     * Blocking counterpart of enqueueAsync with the same convert-then-parse order and HeraModel
     * bookkeeping, but with no timer and no dedupe flag.
     */
    public <T> HttpQuickResponse<T> executeSync(okhttp3.Call call, Type bodyType, QuickCall quickCall, HeraModel model) throws IOException {
        HttpQuickResponse<T> httpQuickResponse = null;
        markRequestStart(model);
        // An IOException from execute leaves before the try, so the model keeps its start time but
        // gets no result or finish mark.
        Response response = call.execute();
        try {
            if (!quickCall.isTimedOut()) {
                httpQuickResponse = QuickCallBizLogic.getInstance().convertResponse(response, bodyType, quickCall);
            } else {
                Logger2.info("QuickClient", " hasTimeout ignore processResponse");
            }
        } catch (QuickCallException e) {
            String url = "";
            if (response != null && response.request() != null && response.request().url() != null) {
                url = response.request().url().toString();
            }
            Logger2.error("QuickClient", " execute hit NeedReturnException:%s,url:%s", e.getMessage(), url);
        }

        // Only the parseResponse fallback is timed into parseCost, and if it throws, the
        // IOException propagates without recordResult or markRequestFinished.
        if (httpQuickResponse == null) {
            long parseStartTs = SystemClock.elapsedRealtime();
            httpQuickResponse = parseResponse(response, bodyType);

            if (model != null) {
                model.parseCost = SystemClock.elapsedRealtime() - parseStartTs;
            }

            // A null response would be recorded with code 0.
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
     * Blocking call plus parse that reports to FastWebRequestMonitor on both success and failure,
     * with no HeraModel and no convertResponse step.
     */
    public <T> HttpQuickResponse<T> executeAndParse(okhttp3.Call call, Type bodyType) throws IOException {
        FastWebDetailModel webDetailModel = FastWebRequestMonitor.getModelFromCall(call);
        if (webDetailModel != null) {
            webDetailModel.call_start_ts = SystemClock.elapsedRealtime();
        }
        try {
            // The type is used as given here; nothing in this method canonicalizes it first.
            HttpQuickResponse<T> httpQuickResponse = parseResponse(call.execute(), bodyType);
            if (webDetailModel != null) {
                webDetailModel.callback_ts = SystemClock.elapsedRealtime();
                // The code falls back to -1 when no response object exists.
                webDetailModel.code = httpQuickResponse != null ? httpQuickResponse.getCode() : -1;
                if (httpQuickResponse != null) {
                    httpQuickResponse.attachModel(webDetailModel);
                }

                FastWebRequestMonitor.getInstance().report(webDetailModel);
            }

            return httpQuickResponse;
        } catch (IOException e) {
            if (webDetailModel != null) {
                webDetailModel.callback_ts = SystemClock.elapsedRealtime();
                webDetailModel.error_msg = e.getMessage();
                FastWebRequestMonitor.getInstance().report(webDetailModel);
            }
            throw e;
        }
    }


    /**
     * The mirror start time is copied from requestStartTime, so both timelines share one origin.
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
     * Body depends on type: ResponseBody and Response are passed through, byte[] gets body.bytes(), 204, 205 or Void
     * leave it null, String gets body.string(), and JSONObject, JSONArray or any other type is parsed
     * from that string. An unsuccessful response carries body.string() as message and a null body.
     * JSONException and RuntimeException come back as IOException.
     */
    public HttpQuickResponse parseResponse(Response rawResponse, Type type) throws IOException {
        // This check sits outside the try, so it escapes as IllegalArgumentException instead of
        // being wrapped in IOException.
        if (type == HttpQuickResponse.class) {
            throw new IllegalArgumentException("Can't use generic type of <Response>, maybe you need <okhttp3.Response> ?");
        }
        // A fresh mutable map, so attachModel can later store the FastWebDetailModel in the
        // returned response.
        Map<String, Object> extras = new HashMap<>();
        Object serializable = null;
        String msg = null;

        try {
            // Assumes a non-null body; the body's content type and length are read before any
            // branch below.
            ResponseBody body = rawResponse.body();
            // Only ResponseBody and Response keep rawResponse itself. All other types get a rebuilt response whose
            // body is a RawResponseBody made from body.contentType() and body.contentLength().
            Response wrapResponse =  (type == ResponseBody.class || type == Response.class) ?
                    rawResponse :
                    rawResponse.newBuilder().body(new QuickCall.RawResponseBody(body.contentType(), body.contentLength())).build();
            // wrapResponse keeps rawResponse's status code, so this is the same test as
            // rawResponse.isSuccessful(); for example, a 404 with text "not found" returns message
            // "not found", a null body and a null error.
            if (!wrapResponse.isSuccessful()) {
                msg = body.string();
            } else {
                if (type == ResponseBody.class) {
                    serializable = body;
                } else if (type == Response.class) {
                    serializable = wrapResponse;
                } else if (type != null && "byte[]".equals(type.toString())) {
                    serializable = body.bytes();
                } else if (rawResponse.code() == 204 || rawResponse.code() == 205 || type == Void.class) {
                    body.close();
                } else {
                    // Reading the text consumes the stream; the returned response carries the
                    // RawResponseBody placeholder, not this stream.
                    serializable = body.string();
                    if (type != String.class) {
                        if (type == JSONObject.class) {
                            serializable = new JSONObject((String) serializable);
                        } else if (type == JSONArray.class) {
                            serializable = new JSONArray((String) serializable);
                        } else {
                            // For example, type Map with text "{\"a\":1}" goes through Gson, while
                            // a JSONObject type with "{}" is built by org.json instead.
                            serializable = gson.fromJson((String) serializable, type);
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
     * Looks only at interfaces declared directly on the callback's class, so an anonymous
     * QuickCallback<Foo> yields Foo, while a null callback, a raw implementation or one inherited
     * from a superclass yields Object.class.
     */
    public static Type resolveResponseType(final QuickCall.QuickCallback callback) {
        Type type = Object.class;
        if (callback != null) {
            Type[] types = callback.getClass().getGenericInterfaces();
            for (Type type1 : types) {
                if (type1 instanceof ParameterizedType) {
                    ParameterizedType parameterizedType = (ParameterizedType) type1;
                    if (parameterizedType.getRawType() == QuickCall.QuickCallback.class) {
                        // The first matching QuickCallback interface wins, and its first type
                        // argument is taken.
                        type = parameterizedType.getActualTypeArguments()[0];
                        break;
                    }
                }
            }
        }
        return type;
    }

    // Peeks the whole body so that later reads do not hit the network
    private static void protectReadOnMain(Response response, boolean fastCallback) {
        // Only the fast-callback mode buffers; no size cap is set, so the whole body is held in
        // memory, and a failure is only logged, leaving the later read to raise its own error.
        if (fastCallback && response != null) {
            try {
                response.peekBody(Long.MAX_VALUE).string();
            } catch (Throwable t) {
                Logger2.error("QuickClient", "protectReadOnMain:%s", t.getMessage());
            }
        }
    }

    /**
     * Stamps result time, code and message; when mirroring is enabled they are copied to the
     * mirror fields, and callbackTime is set only when mirroring or recording is enabled.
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
     * Only models with mirroring or recording enabled get a finish time and are stored through
     * recordModel under their requestKey; others are left untouched.
     */
    public static void markRequestFinished(HeraModel model) {
        if (model != null && (model.mirrorEnabled || model.recordEnabled)) {
            model.finishTime = SystemClock.elapsedRealtime();
            QuickCallBizLogic.getInstance().recordModel(model.requestKey, model);
        }
    }

}
