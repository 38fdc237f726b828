/*
 * Asks the config server for the current cv and hands it to MangoConfigFetcher on a worker thread.
 * checkUpdate runs only in the main process and requests the built URL without calling back on the
 * main thread. It then verifies the response signature, parses the cv from JSON and calls
 * processCvDefault; each failure path sends a check_failure result through ConfigEventDispatcher.
 * postCv packs the cv, the default cv and the ignore-last-check flag into message 1001 on a
 * handler bound to a group thread, and that handler enqueues the pair into MangoConfigFetcher.
 */
package com.valdanor.pinduoduo.arch.config.mango.fetch;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.ConfigValueSuppliers;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.mango.ConfigErrorReporter;
import com.valdanor.pinduoduo.arch.config.mango.dispatch.ConfigEventDispatcher;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigException;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.mango.gray.SignVerifyInterceptor;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.io.IOException;
import java.io.Serializable;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class UpdateChecker {

    // 全局唯一实例
    private static volatile UpdateChecker instance;
    /**
     * Supplies the handler that moves cv processing onto the worker thread; initHandler wraps it
     * in Functions.cache, and postCv reaches it through get.
     */
    private Supplier<SafeHandler> handlerSupplier;

    private final Supplier<String> urlSupplier =
            Functions.cache(new Supplier<String>() {
                @Override
                public String get() {
                    return buildUrl();
                }

                public String buildUrl() {
                    boolean isTestEnv = RemoteConfig.getInstance().isEnabled();

                    String host = RemoteConfig.getProvider().getGatewayHeaders().getHost();
                    // A non-empty gateway host wins; otherwise the RemoteConfig enabled flag picks
                    // between the two fixed hosts.
                    String urlFormat = !TextUtils.isEmpty(host) ?
                            "https://" + host + "/mobile-config-api/app_config/%s/%s/%s/%s" :
                            (isTestEnv ?
                                    "https://test-config.cdn.example/mobile-config-api/app_config/%s/%s/%s/%s" :
                                    "https://config.cdn.example/mobile-config-api/app_config/%s/%s/%s/%s");

                    // The four path segments are, in order, the secondary value, the environment,
                    // the result of getDashedVersionName and the literal "1".
                    return String.format(urlFormat,
                            ConfigValueSuppliers.secondaryValue.get(),
                            ConfigValueSuppliers.environment.get(),
                            ConfigUtils.getDashedVersionName(), "1");
                }
            });

    // 单例模式
    public static UpdateChecker getInstance() {
        if(instance == null) {
            synchronized (UpdateChecker.class) {
                if(instance == null) {
                    instance = new UpdateChecker();
                }
            }
        }

        return instance;
    }


    private UpdateChecker() {
        initHandler();
    }

    private void initHandler() {
        handlerSupplier = Functions.cache(new Supplier<SafeHandler>() {
            @Override
            public SafeHandler get() {
                return createHandler();
            }

            // Takes the looper of a named group thread and builds a handler whose callback
            // processes messages on that thread.
            public SafeHandler createHandler() {
                // 构建一个工作线程
                Looper myLooper = ThreadPoolManager
                        .getInstance()
                        .obtainGroupThread(ThreadBiz.BS, "BS#MangoCvPreProcessor").getLooper();
                //构建一个线程池里面的 Handler 来处理数据
                return ThreadPoolManager.getInstance().createGroupHandlerWithCallback(ThreadBiz.BS, myLooper,
                        new SafeHandler.MessageCallback() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch(msg.what) {
                                    // Message 1001 is what postCv sends. The checks below drop it
                                    // unless obj is a Pair of two Strings, and instanceof fails on
                                    // null, so a null cv or null default cv is silently discarded.
                                    case 1001: {
                                        //处理 cv
                                        if(!(msg.obj instanceof Pair)) {
                                            return;
                                        }
                                        if(!(((Pair)msg.obj).first instanceof String &&
                                                ((Pair)msg.obj).second instanceof String)) {
                                            return;
                                        }
                                        // arg1 decodes the ignoreLastCheck flag set by postCv; the
                                        // enqueue runs on this worker thread, not on the HTTP
                                        // callback thread.
                                        String cv = (String)((Pair)msg.obj).first;
                                        String defaultCv = (String)((Pair)msg.obj).second;
                                        //这里压到 fetcher 的队列里面去
                                        MangoConfigFetcher.getInstance().enqueue(Pair.create(cv, defaultCv), msg.arg1 == 1);
                                    }
                                    break;

                                    default: {
                                        //ignore
                                    }
                                    break;
                                }
                            }
                        });
            }
        });
    }

    public void checkUpdate(final String defaultCv) {

        // Outside the main process this returns without dispatching any check result.
        if(!ConfigUtils.isMainProcess()) {
            // 只有主进程才可以进行探测更新。
            return;
        }

        // 发送 checkUpdate 之前
        Logger2.info("RemoteConfig.MTrigger", "start checkUpdate. url: " + urlSupplier.get());

        // callbackOnMain(false) keeps the response work, including reading the body and checking
        // the signature, off the main thread.
        QuickCall.builderForUrl(urlSupplier.get())
                .callbackOnMain(false).build().enqueue(new QuickCall.QuickCallback<ResponseBody>() {
            @Override
            public void onResponse(HttpQuickResponse<ResponseBody> httpQuickResponse) {
                // Stays false unless a cv was parsed and handed on, so an unsuccessful status, a
                // null body, a null payload or a missing cv all fall through to the check_failure
                // dispatch below.
                boolean done = false;
                if(httpQuickResponse != null && httpQuickResponse.isSuccessful()) {
                    Response response = httpQuickResponse.getRawResponse();
                    ResponseBody body = httpQuickResponse.getBody();
                    if(body != null) {
                        try {

                            // The body is read in full once, and the same bytes feed both the
                            // signature check and the JSON parsing, because an OkHttp ResponseBody
                            // can be consumed only once.
                            byte[] bytes = body.bytes();
                            Pair<Response, byte[]> responsePair = new Pair<>(
                                    response,
                                    bytes);

                            // Runs before parsing; if it throws, the cv is never parsed or
                            // processed.
                            SignVerifyInterceptor.verifySign(responsePair);

                            CvPayload payload = GsonUtil.fromJson(new String(bytes), CvPayload.class);
                            if (payload != null && payload.cv != null) {
                                // 这里拿到 cv 之后 是要处理的
                                Logger2.info("RemoteConfig.MTrigger", "checkUpdate result: " + payload.cv);
                                //处理 cv
                                processCvDefault(payload.cv, defaultCv);
                                done = true;
                            }
                        } catch (IOException e) {
                            // An IOException raised in this block, including a ConfigException,
                            // goes to onFailure; returning afterwards keeps the !done branch from
                            // sending a second check_failure.
                            onFailure(e);
                            return;
                        }
                    }
                }

                if(!done) {
                    Logger2.info("RemoteConfig.MTrigger", "checkUpdate fail. " +
                            (httpQuickResponse == null || httpQuickResponse.getRawResponse() == null ?
                                    " empty response" : httpQuickResponse.getRawResponse().toString()));
                    // The null update result becomes an empty string in ConfigEventDispatcher.
                    ConfigEventDispatcher.getInstance().dispatchCheckResult("check_failure", null);
                }
            }

            @Override
            public void onFailure(IOException e) {
                Logger2.error("RemoteConfig.MTrigger", "MTrigger checkUpdate fail. " + e.getMessage());
                // Only a signature failure is reported to ConfigErrorReporter, under the
                // CheckUpdateFailure code; any other IOException is just logged before the
                // check_failure dispatch.
                if(e instanceof ConfigException &&
                        ((ConfigException) e).errorCode == ConfigErrorCode.SignVerifyFailure) {
                    ConfigErrorReporter.report(ConfigErrorCode.CheckUpdateFailure.errorCode,
                            "Sign verify failure");
                }

                //分发 check failure 结果
                ConfigEventDispatcher.getInstance().dispatchCheckResult("check_failure", null);
            }
        });


    }

    //处理 checkupdate 拿到的 cv。
    public void processCv(final String newCv, boolean ignoreLastCheck, String defaultCv) {
        // Both entry points go through postCv, so all cv handling runs in order on the single
        // looper of the worker handler.
        postCv(newCv, ignoreLastCheck, defaultCv);
    }

    public void postCv(final String newCv, boolean ignoreLastCheck, String defaultCv) {
        //在 handler 里面去做
        Message msg = handlerSupplier.get().obtainEmptyMessage(
                "RemoteConfig#processIncomingCv", 1001);
        msg.obj = Pair.create(newCv, defaultCv);
        // A Message has only int slots besides obj, so the boolean travels as 1 or 0.
        msg.arg1 = ignoreLastCheck ? 1 : 0;
        handlerSupplier.get().sendMessage("RemoteConfig#processIncomingCvNew", msg);
    }

    public void processCvDefault(final String newCv, String defaultCv) {
        // The normal path from checkUpdate, where the last-check comparison is not ignored.
        processCv(newCv, false, defaultCv);
    }

    /**
     * The Gson target for the check response; only the "cv" field is read, and a missing field
     * leaves cv null, which checkUpdate treats as a failure.
     */
    static class CvPayload implements Serializable {
        @SerializedName("cv")
        String cv;
    }
}
