/*
 * Wraps an OkHttp request in a call object that picks its underlying okhttp3.Call once, at
 * construction, and then runs it synchronously, asynchronously, as a discarded request whose
 * result is ignored, or as a file download. QuickCallBuilder gathers the request, retry, timeout,
 * callback-thread and option settings, and build() hands them to the constructor. The constructor
 * puts a trace id on the request's HeraModel tag when one exists and chooses the call. execute(),
 * enqueue() and discard() route through the shared QuickClient, taking a separate fast-web path
 * when the module-type extension equals ModuleType.WEB and web mode is on. The HeraModel tag is
 * the shared record that timings, results and completion are written into.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melvetor.android.common.netinfo.StreamUtils;
import com.melvetor.android.common.url.UrlUtils;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.c.QuickCallBizLogic;
import com.valdanor.pinduoduo.arch.quickcall.c.QuickCallClient;
import com.valdanor.pinduoduo.arch.quickcall.cookie.ModuleType;
import com.valdanor.pinduoduo.basekit.util.StringUtils;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.TaskRunnable;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.fastweb.FastWebDetailModel;
import com.valdanor.pinduoduo.net_base.hera.util.ThrowableUtils;
import com.valdanor.pinduoduo.net_base.hera.model.ConnectProfile;
import com.valdanor.pinduoduo.net_base.hera.model.HeraModel;
import com.valdanor.pinduoduo.net_base.hera.model.QuickcallOptions;
import com.valdanor.pinduoduo.net_interface.InterfaceTracker;

import okio.BufferedSource;
import okio.Buffer;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.Response;

public class QuickCall {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json;charset=utf-8");
    public static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");
    /**
     * No-op callback that serves as the builder default and as the sink for discard(), so a call
     * built without a callback still has one to deliver to.
     */
    private static final QuickCallback<Void> EMPTY_CALLBACK = new QuickCallback<Void>() {
        @Override
        public void onResponse(HttpQuickResponse<Void> response) {
        }

        @Override
        public void onFailure(IOException e) {
        }
    };
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();
    /**
     * One QuickClient over the single Gson instance; every execution path here except downloadTo
     * goes through it.
     */
    private static final QuickClient responseAdapter = new QuickClient(GSON);
    /**
     * Handler passed to enqueueAsync on the non-web path, both by enqueue and by discard.
     */
    private static final SafeHandler networkTracker = ThreadPoolManager.getInstance().createGroupMainHandler(ThreadBiz.Network);

    private final okhttp3.Call call;
    private final Request request;
    private final boolean retryOnFailure;
    private boolean executed = false;
    private final boolean webEnabled;
    private final boolean callbackOnMain;
    private final long timeoutMillis;
    /**
     * Set by the caller thread after the latch wait in executeWithTimeout and read through
     * isTimedOut; this object is handed to QuickClient together with the call.
     */
    private AtomicBoolean timedOut = new AtomicBoolean(false);

    private final QuickcallOptions heraConfig;
    /**
     * Not final because enqueue and discard replace it; newBuilder carries the current value into
     * the next builder.
     */
    private QuickCallback callback;

    QuickCall(QuickCallBuilder builder) {
        this.request = builder.requestBuilder.build();
        this.retryOnFailure = builder.retryOnFailure;
        this.webEnabled = builder.webEnabled;
        this.callbackOnMain = builder.callbackOnMain;
        this.timeoutMillis = builder.timeoutMillis;
        this.heraConfig = builder.heraConfig.copy();
        this.callback = builder.callback;

        okhttp3.Call call = null;
        HeraModel heraModel = null;
        if (this.request != null) {
            heraModel = this.request.tag(HeraModel.class);
        }
        String traceId = heraModel != null ? heraModel.traceId : "";
        // A trace id is made only when the tag has none: "qctrue" plus a UUID, cut to 32
        // characters, so at most 26 characters of the UUID survive. Without a HeraModel the id is
        // only logged, and getTraceId later returns "".
        if (TextUtils.isEmpty(traceId)) {
            traceId = "qctrue" + StringUtils.generateUuid();
            if (traceId.length() > 32) {
                traceId = traceId.substring(0, 32);
            }
            if (heraModel != null) {
                heraModel.traceId = traceId;
                heraModel.generatedTraceId = true;
            }

            Logger2.info("QuickCall", "TraceId:%s url:%s", traceId, this.request.url());
        }
        // Copies the needCmt flag and the timeout onto the model so code that receives only the
        // model can see them.
        if (heraModel != null) {
            heraModel.heraEnabled = isHeraEnabled();
            heraModel.timeoutMillis = this.timeoutMillis;
        }
        //fastweb
        String exType = this.heraConfig.getExtension("extension_module_type");
        // The fast-web call is tried only for the WEB module type with web mode on. Its request is
        // rebuilt with a fresh FastWebDetailModel tag, which enqueue and discard later look up
        // from the call.
        if (TextUtils.equals(exType, ModuleType.WEB.toString()) && this.webEnabled) {
            call = QuickCallBizLogic.getInstance().createCall(
                    this.request.newBuilder().tag(FastWebDetailModel.class, new FastWebDetailModel()).build(),
                    this.heraConfig);
            if (call == null) {
                Logger2.error("QuickCall", "webfastCall is null! use default");
            }
        }

        // Fallback order: fast-web call, then createAltCall, then the default client's newCall,
        // each tried only when the one before gave null. The last two get the original request
        // without the FastWebDetailModel tag.
        if (call == null) {
            call = QuickCallBizLogic.getInstance().createAltCall(this.request, this.heraConfig);
        }
        if (call == null) {
            Logger2.warn("QuickCall", "use DefaultCall");
            call = QuickCallClient.getInstance().newCall(this.request, this.heraConfig);
        }
        this.call = call;
    }

    /**
     * Preset builder with sdk off, needCmt on and policy 3, unlike the plain constructor, which
     * sets sdk on, policy 1 and needCmt off.
     */
    public static QuickCallBuilder getBuilder(String url) {
        return new QuickCallBuilder().setUrl(url).setHeraEnabled(false).setHeraFlag(true).setHeraLevel(3);
    }

    public static QuickCallBuilder builderForUrl(String url) {
        return new QuickCallBuilder().setUrl(url);
    }

    /**
     * Returns "" rather than null when there is no request or URL, so string helpers such as the
     * path check in enqueue get a value.
     */
    public String getUrl() {
        if (this.request == null || this.request.url() == null) {
            return "";
        }
        return this.request.url().toString();
    }

    public boolean isTimedOut() {
        return this.timedOut.get();
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut.set(timedOut);
        Logger2.info("QuickCall", "setHasTimeout:%s", timedOut);
    }

    /**
     * The new builder starts from this request's builder, so tags, including this same HeraModel,
     * carry over. A call built from it finds the trace id already set and does not generate one.
     * It also shares this call's options object.
     */
    public QuickCallBuilder newBuilder() {
        return new QuickCallBuilder(this);
    }

    private String getTraceId() {
        String traceId = "";
        if (this.request != null) {
            HeraModel heraModel = this.request.tag(HeraModel.class);
            if (heraModel != null) {
                traceId = heraModel.traceId;
            }
        }
        return traceId;
    }

    private HeraModel getHeraModel() {
        HeraModel heraModel = null;
        if (this.request != null) {
            heraModel = this.request.tag(HeraModel.class);
        }
        return heraModel;
    }

    /**
     * Reports the options' needCmt flag, or false when there are no options.
     */
    private boolean isHeraEnabled() {
        if (this.heraConfig != null) {
            return this.heraConfig.isNeedCmt();
        }
        return false;
    }

    /**
     * Body that only describes content type and length; source() throws, so it cannot be read.
     */
    public static class RawResponseBody extends ResponseBody {
        private final long contentLength;
        private final MediaType contentType;

        public RawResponseBody(MediaType contentType, long contentLength) {
            this.contentType = contentType;
            this.contentLength = contentLength;
        }

        @Override
        public MediaType contentType() {
            return this.contentType;
        }

        @Override
        public long contentLength() {
            return this.contentLength;
        }

        @Override
        public BufferedSource source() {
            throw new UnsupportedOperationException("Opening a transformed body is forbidden.");
        }
    }

    /**
     * Delivers results through the main-group handler and stamps callback timings on the
     * HeraModel. callbackStartTs is taken on the delivering thread before the post and the rest
     * inside the posted task, so the gap shows how long the task waited in the queue.
     */
    static class MainCallback<T> implements QuickCallback<T> {
        private static final SafeHandler networkMonitor = ThreadPoolManager.getInstance().createGroupMainHandler(ThreadBiz.Network);
        private final QuickCallback<T> delegate;
        private final HeraModel heraModel;

        MainCallback(QuickCallback<T> delegate, HeraModel heraModel) {
            this.delegate = delegate;
            this.heraModel = heraModel;
        }

        @Override // com.valdanor.pinduoduo.arch.quickcall.QuickCall.QuickCallback
        public void onResponse(final HttpQuickResponse<T> response) {
            if (this.heraModel != null) {
                this.heraModel.callbackStartTs = SystemClock.elapsedRealtime();
            }
            networkMonitor.postTask("Quickcall#MainCallback#onResponse", new TaskRunnable() {
                @Override
                public void run() {
                    if (MainCallback.this.heraModel != null) {
                        MainCallback.this.heraModel.callbackRunTs = SystemClock.elapsedRealtime();
                        MainCallback.this.heraModel.callbackEndTs = SystemClock.elapsedRealtime();
                        // traceCallbackEndTs is filled only when the constructor generated the
                        // trace id.
                        if (MainCallback.this.heraModel.generatedTraceId) {
                            MainCallback.this.heraModel.traceCallbackEndTs = MainCallback.this.heraModel.callbackEndTs;
                        }
                        MainCallback.this.heraModel.callbackFinishTs = SystemClock.elapsedRealtime();
                        MainCallback.this.heraModel.callbackDone = true;
                    }
                    if (MainCallback.this.delegate != null) {
                        MainCallback.this.delegate.onResponse(response);
                    }
                    // Marks the request finished only after the delegate's onResponse returns.
                    QuickClient.markRequestFinished(MainCallback.this.heraModel);
                }
            });
        }

        /**
         * Same sequence as onResponse, except that callbackDone is set before callbackFinishTs is
         * stamped.
         */
        @Override // com.valdanor.pinduoduo.arch.quickcall.QuickCall.QuickCallback
        public void onFailure(final IOException e) {
            if (this.heraModel != null) {
                this.heraModel.callbackStartTs = SystemClock.elapsedRealtime();
            }
            networkMonitor.postTask("Quickcall#MainCallback#onFailure", new TaskRunnable() {
                @Override
                public void run() {
                    if (MainCallback.this.heraModel != null) {
                        MainCallback.this.heraModel.callbackRunTs = SystemClock.elapsedRealtime();
                        MainCallback.this.heraModel.callbackEndTs = SystemClock.elapsedRealtime();
                        if (MainCallback.this.heraModel.generatedTraceId) {
                            MainCallback.this.heraModel.traceCallbackEndTs = MainCallback.this.heraModel.callbackEndTs;
                        }
                        MainCallback.this.heraModel.callbackDone = true;
                        MainCallback.this.heraModel.callbackFinishTs = SystemClock.elapsedRealtime();
                    }
                    if (MainCallback.this.delegate != null) {
                        MainCallback.this.delegate.onFailure(e);
                    }
                    QuickClient.markRequestFinished(MainCallback.this.heraModel);
                }
            });
        }
    }

    /**
     * With no timeout, executeSync runs on the caller thread and this method records nothing
     * itself. Otherwise the request runs on the dispatcher's executor and the caller waits on the
     * latch. Example: with a 3000 ms timeout and a 5000 ms request, await returns false, timedOut
     * becomes true, the response slot is still null, code 0 is recorded and null is returned while
     * the worker keeps running.
     */
    private <T> HttpQuickResponse<T> executeWithTimeout(final Type type) throws IOException {
        final CountDownLatch latch = new CountDownLatch(1);
        getTraceId();
        final HeraModel heraModel = getHeraModel();
        if (this.timeoutMillis <= 0) {
            return responseAdapter.executeSync(this.call, type, this, heraModel);
        }
        // One-element arrays let the anonymous Runnable hand its result and exception back, since
        // it can only capture effectively final locals.
        final HttpQuickResponse[] quickResponse = {null};
        final IOException[] exception = {null};
        QuickCallDispatcher.getInstance().getExecutor().execute(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    quickResponse[0] = QuickCall.responseAdapter.executeSync(QuickCall.this.call, type, QuickCall.this, heraModel);
                    Logger2.info("QuickCall", "url:%s cost:%d", QuickCall.this.request.url() != null ? QuickCall.this.request.url().toString() : "", Long.valueOf(System.currentTimeMillis() - start));
                    latch.countDown();
                } catch (IOException e) {
                    exception[0] = e;
                    latch.countDown();
                }
            }
        });
        HttpQuickResponse<T> httpQuickResponse = null;
        try {
            // await returns false on expiry, so its negation is the timed-out flag.
            setTimedOut(!latch.await(this.timeoutMillis, TimeUnit.MILLISECONDS));
            httpQuickResponse = quickResponse[0];
            // A worker IOException is recorded with code -1 and the exception info, marked
            // finished and rethrown, which skips the success recording below.
            if (exception[0] != null) {
                QuickClient.recordResult(heraModel, -1, ThrowableUtils.getExceptionInfo(exception[0]), null);
                QuickClient.markRequestFinished(heraModel);
                throw exception[0];
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Records code 0 and an empty message when no response arrived in time.
        QuickClient.recordResult(heraModel, httpQuickResponse != null ? httpQuickResponse.getCode() : 0, "", httpQuickResponse);
        QuickClient.markRequestFinished(heraModel);
        return httpQuickResponse;
    }

    /**
     * Canonicalizes the Class into a Gson Type. The fast-web path parses through executeAndParse
     * and skips the timeout wait; all others go through executeWithTimeout. The tracker brackets
     * only this setup, not the request.
     */
    public <T> HttpQuickResponse<T> execute(Class<T> type) throws IOException {
        InterfaceTracker.begin(1, getLogTag());
        InterfaceTracker.end();
        this.executed = true;
        if (TextUtils.equals(this.heraConfig.getExtension("extension_module_type"), ModuleType.WEB.toString()) && this.webEnabled) {
            return responseAdapter.executeAndParse(this.call, com.google.gson.internal.$Gson$Types.canonicalize(type));
        }
        return executeWithTimeout(com.google.gson.internal.$Gson$Types.canonicalize(type));
    }

    private String getLogTag() {
        return (this.request == null || this.request.url() == null ? "" : this.request.url().encodedPath()) + " | " + getTraceId();
    }

    public <T> void enqueue(QuickCallback<T> callback) {
        InterfaceTracker.begin(1, getLogTag());
        // The tracker is closed before throwing so begin and end stay paired.
        if (callback == null) {
            InterfaceTracker.end();
            throw new NullPointerException("callback == null");
        }
        this.executed = false;
        this.callback = callback;
        InterfaceTracker.end();
        String exType = this.heraConfig.getExtension("extension_module_type");
        if (TextUtils.equals(exType, ModuleType.WEB.toString()) && this.webEnabled) {
            //fastweb
            if (QuickCallBizLogic.getInstance().getSwitch("ab_enable_backup_retry_request_62200", false) && UrlUtils.getUrlPath(this.getUrl()).endsWith(".html")) {
                String traceId = getTraceId();
                FastWebDetailModel fastWebDetailModel = FastWebRequestMonitor.getModelFromCall(call);
                if (timeoutMillis <= 0 && !TextUtils.isEmpty(traceId) && fastWebDetailModel != null && !fastWebDetailModel.is_backup_retry_request) {
                    FastWebBackupRecorder.recordBackup(traceId, fastWebDetailModel.has_callback_this_request, this.newBuilder());
                }
            }
            // The fast-web path hands over only the retry flag and the caller's callback;
            // callbackOnMain and the timeout are not passed here.
            QuickCall.responseAdapter.enqueue(this.call, this.retryOnFailure, callback);
            return;
        }
        // The other path hands over this call, the callback-thread choice, the handler, the
        // timeout and the HeraModel.
        responseAdapter.enqueueAsync(this.call, this, this.callbackOnMain, callback, networkTracker, this.timeoutMillis, getHeraModel());
    }

    /**
     * Sends the request with EMPTY_CALLBACK so its result is dropped. The fast-web path stamps
     * call_start_ts first and turns retry off; the other path forces delivery off the main thread.
     */
    public void discard() {
        InterfaceTracker.begin(1, getLogTag());
        this.executed = false;
        this.callback = EMPTY_CALLBACK;
        InterfaceTracker.end();
        String exType = this.heraConfig.getExtension("extension_module_type");
        if (TextUtils.equals(exType, ModuleType.WEB.toString()) && this.webEnabled) {
            //fastweb
            FastWebDetailModel fastWebDetailModel = FastWebRequestMonitor.getModelFromCall(call);
            if (fastWebDetailModel != null) {
                fastWebDetailModel.call_start_ts = SystemClock.elapsedRealtime();
            }
            responseAdapter.enqueue(this.call, false, EMPTY_CALLBACK);
        } else {
            responseAdapter.enqueueAsync(this.call, this, false, EMPTY_CALLBACK, networkTracker, this.timeoutMillis, getHeraModel());
        }
    }

    /**
     * Defaults: a zero timeout, meaning no separate wait, retry on, web mode off, and callbacks on
     * the main thread.
     */
    public static class QuickCallBuilder {
        final Request.Builder requestBuilder;
        final QuickCallback callback;
        String url;
        long timeoutMillis = 0;
        boolean retryOnFailure = true;
        boolean webEnabled = false;
        boolean callbackOnMain = true;
        private final QuickcallOptions heraConfig;

        public QuickCallBuilder() {
            this.heraConfig = new QuickcallOptions();
            heraConfig.setSdk(true);
            heraConfig.setPolicy(1);
            heraConfig.setNeedCmt(false);
            this.callback = EMPTY_CALLBACK;
            // The options object tagged here is the same one the setters change, so later setter
            // calls also show in the request tag. Each builder also gets its own fresh HeraModel
            // and ConnectProfile.
            this.requestBuilder = new Request.Builder()
                    .tag(HeraModel.class, new HeraModel())
                    .tag(QuickcallOptions.class, this.heraConfig)
                    .tag(ConnectProfile.class, new ConnectProfile());
        }

        /**
         * Copies settings from an existing call, sharing its options object and current callback
         * rather than making new ones.
         */
        QuickCallBuilder(QuickCall quickCall) {
            this.requestBuilder = quickCall.request.newBuilder();
            this.retryOnFailure = quickCall.retryOnFailure;
            this.webEnabled = quickCall.webEnabled;
            this.heraConfig = quickCall.heraConfig;
            this.timeoutMillis = quickCall.timeoutMillis;
            this.callbackOnMain = quickCall.callbackOnMain;
            this.callback = quickCall.callback;
        }

        /**
         * Extensions are read back by key; QuickCall reads "extension_module_type" to choose the
         * fast-web path.
         */
        public QuickCallBuilder setHeraOption(String key, String value) {
            heraConfig.putExtension(key, value);
            return this;
        }

        public QuickCallBuilder setUrl(String url) {
            this.requestBuilder.url(url);
            // Kept separately because addQueryParams parses this string, not the request builder's
            // URL.
            this.url = url;
            return this;
        }

        /**
         * Appends a header value; setHeader replaces any value already set under that name.
         */
        public QuickCallBuilder addHeader(String key, String value) {
            this.requestBuilder.addHeader(key, value);
            return this;
        }

        public QuickCallBuilder setHeader(String key, String value) {
            this.requestBuilder.header(key, value);
            return this;
        }

        /**
         * Must follow setUrl. Each call starts again from the string given to setUrl, so for a
         * base URL U, adding {a=1} and then {b=2} leaves U?b=2.
         */
        public QuickCallBuilder addQueryParams(Map<String, String> params) {
            HttpUrl.Builder urlBuilder = HttpUrl.get(this.url).newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            this.requestBuilder.url(urlBuilder.build());
            return this;
        }

        public QuickCallBuilder get() {
            this.requestBuilder.get();
            return this;
        }

        public QuickCallBuilder setJsonBody(String jsonStr) {
            return setRequestBody(RequestBody.create(QuickCall.JSON_MEDIA_TYPE, jsonStr));
        }

        public QuickCallBuilder setFormBody(Map<String, String> params) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
            return setRequestBody(formBuilder.build());
        }

        /**
         * Any body set here is sent with POST.
         */
        public QuickCallBuilder setRequestBody(RequestBody body) {
            this.requestBuilder.post(body);
            return this;
        }

        /**
         * A null map is ignored; each entry replaces an existing header of the same name.
         */
        public QuickCallBuilder headers(Map<String, String> headers) {
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    this.requestBuilder.header(entry.getKey(), entry.getValue());
                }
            }
            return this;
        }

        public QuickCallBuilder setHeaders(Map<String, String> headers) {
            return headers(headers);
        }

        /**
         * Aliases: params builds a form body, and body or setBody with a string builds a JSON
         * body.
         */
        public QuickCallBuilder params(Map<String, String> params) {
            return setFormBody(params);
        }

        public QuickCallBuilder body(String jsonStr) {
            return setJsonBody(jsonStr);
        }

        public QuickCallBuilder body(RequestBody body) {
            return setRequestBody(body);
        }

        public QuickCallBuilder setBody(String jsonStr) {
            return setJsonBody(jsonStr);
        }

        /**
         * With true (the default) the callback runs on the main handler through MainCallback;
         * with false it runs on the network thread.
         */
        public QuickCallBuilder callbackOnMain(boolean onMain) {
            this.callbackOnMain = onMain;
            return this;
        }

        public QuickCallBuilder preempt(boolean preempt) {
            // Maps preemption onto the options priority: 1 when on, 0 when off.
            this.heraConfig.setPriority(preempt ? 1 : 0);
            return this;
        }

        /**
         * 0 is GET; any other value keeps the body set before, which is sent with POST.
         */
        public QuickCallBuilder method(int method) {
            if (method == 0) {
                this.requestBuilder.get();
            }
            return this;
        }

        /**
         * Retry count stored in the options, apart from the retryOnFailure flag, which only the
         * fast-web enqueue passes on.
         */
        public QuickCallBuilder setMaxRetries(int retries) {
            this.heraConfig.setRetryCnt(retries);
            return this;
        }

        public <T> QuickCallBuilder setTag(Class<? super T> type, T tag) {
            // Tells QuickCallBizLogic about the tag before it is attached to the request.
            QuickCallBizLogic.getInstance().notifyEvent(tag);
            this.requestBuilder.tag(type, tag);
            return this;
        }

        public QuickCallBuilder setHeraEnabled(boolean enabled) {
            this.heraConfig.setSdk(enabled);
            return this;
        }

        public QuickCallBuilder setHeraFlag(boolean needCmt) {
            this.heraConfig.setNeedCmt(needCmt);
            return this;
        }

        public QuickCallBuilder setHeraLevel(int policy) {
            this.heraConfig.setPolicy(policy);
            return this;
        }

        public QuickCallBuilder setRetryOnFailure(boolean retry) {
            this.retryOnFailure = retry;
            return this;
        }

        /**
         * A value of 0 or less makes execute run on the caller thread without the latch wait.
         */
        public QuickCallBuilder setTimeoutMillis(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        /**
         * Each build creates a new call from the builder's current request, running the full call
         * selection again.
         */
        public QuickCall build() {
            return new QuickCall(this);
        }
    }

    public interface QuickCallback<T> {
        void onFailure(IOException e);

        void onResponse(HttpQuickResponse<T> response);
    }

    @Deprecated
    public void downloadTo(final File output, final DownloadCallback downloadCallback) {
        if (downloadCallback == null || output == null) {
            throw null;
        }
        this.call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                downloadCallback.onError(e);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                Sink dest = null;
                // Cleared just before the explicit close so the finally block does not close the
                // sink a second time; an exception from close() still reaches onError.
                boolean shouldClose = true;
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected response: " + response.toString());
                    }
                    // OkHttp reports -1 when the length is unknown, and that value is passed as
                    // the total to onProgress.
                    final long contentLength = response.body().contentLength();
                    dest = new ForwardingSink(Okio.sink(output)) {
                        long downloaded = 0;

                        @Override
                        public void write(Buffer source, long byteCount) throws IOException {
                            super.write(source, byteCount);
                            this.downloaded += byteCount;
                            // Reports a running total after each written chunk: chunks of 8192 and
                            // 4096 bytes from a 12288-byte body report 8192/12288, then
                            // 12288/12288.
                            downloadCallback.onProgress(this.downloaded, contentLength);
                        }
                    };
                    response.body().source().readAll(dest);
                    shouldClose = false;
                    dest.close();
                    downloadCallback.onComplete(output);
                } catch (IOException e) {
                    downloadCallback.onError(e);
                } finally {
                    // The response is closed on success and on error alike.
                    response.close();
                    if (shouldClose) {
                        StreamUtils.closeQuietly(dest);
                    }
                }
            }
        });
    }

    public interface DownloadCallback {
        void onComplete(File file);

        void onError(IOException e);

        void onProgress(long downloaded, long total);
    }

    public void cancel() {
        this.call.cancel();
    }

    /**
     * Returns the underlying call's request, which on the fast-web path is the rebuilt one
     * carrying the FastWebDetailModel tag rather than this.request.
     */
    public Request getRequest() {
        return this.call.request();
    }
}
