package com.melnodex.tuanzhang.base.wechat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.utils.ILog;
import com.melnodex.tuanzhang.share_api.ShareResultCallback;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.appcontext.AppContext;

import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class WeChatOpenApiClient {
    private static final Random random = new SecureRandom();
    private static final WeChatOpenApiClient instance = new WeChatOpenApiClient();
    /**
     * Maps each transaction id to its waiting callback; sendRequest adds entries and
     * handleResponse removes them.
     */
    private ConcurrentHashMap<String, ResponseCallback> pendingCallbacks = new ConcurrentHashMap<>();
    private IWXAPI api = null;
    /**
     * Set by each register call and reused by reregister; it stays empty until init runs.
     */
    public String appId = "";

    public static WeChatOpenApiClient getInstance() {
        return instance;
    }


    /**
     * Does nothing, and never calls the callback, until init has created the API.
     */
    public <REQ extends BaseReq, RESP extends BaseResp> void sendRequest(REQ req, ResponseCallback<RESP> callback) {
        if (api == null) {
            return;
        }
        String transactionId = generateTransactionId();
        // The caller's own transaction is kept as the prefix so that handleResponse can give it
        // back unchanged.
        req.transaction = buildTransaction(req.transaction, transactionId);
        pendingCallbacks.put(transactionId, callback);
        api.sendReq(req);
    }

    /**
     * A null caller part becomes empty. For example, caller part "share" with id "1000-7" gives
     * "share`-`-`-`1000-7", and a null caller part gives "`-`-`-`1000-7".
     */
    private String buildTransaction(String customContent, String transactionId) {
        if (customContent == null) {
            customContent = "";
        }
        return customContent + "`-`-`-`" + transactionId;
    }

    private String generateTransactionId() {
        // Concatenates the current millis with a random int, which may be negative: 1000 and -7
        // give "1000-7".
        return String.valueOf(System.currentTimeMillis()) + random.nextInt();
    }

    /**
     * Returns null unless splitting on the separator gives exactly two parts. A caller part that
     * itself contains the separator yields more parts and is rejected. An empty caller part still
     * splits into "" and the id.
     */
    private String[] parseTransaction(String rawContent) {
        if (rawContent == null) {
            return null;
        }
        String[] result = rawContent.split("`-`-`-`");
        if (result.length != 2) {
            return null;
        }
        return result;
    }

    private void handleRequest(BaseReq req) {
        if (req.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
            if (req instanceof ShowMessageFromWX.Req) {
                ShowMessageFromWX.Req realReq = ((ShowMessageFromWX.Req) req);
                String extInfo = realReq.message.messageExt;
                Logger2.info("WeChatOpenApiClient", "onRequest extInfo=%s", extInfo);
                if (!TextUtils.isEmpty(extInfo) && extInfo.startsWith("ddtzopen://")) {
                    try {
                        openScheme(extInfo);
                    } catch (Exception e) {
                        Logger2.warn("WeChatOpenApiClient", "openSchemeFromWX", e);
                    }
                }
            }
        }
    }

    /**
     * Copies the url query parameter into the openUrl extra. NEW_TASK is required because the
     * activity is started from the application context, not from an Activity.
     */
    private void openScheme(String scheme) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(scheme));
        intent.putExtra("openUrl", Uri.parse(scheme).getQueryParameter("url"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getApplication().startActivity(intent);
    }

    private void handleResponse(BaseResp resp) {
        String[] transactionContent = parseTransaction(resp.transaction);
        if (transactionContent != null) {
            // Strips the appended id, so the callback sees the caller's original transaction.
            resp.transaction = transactionContent[0];
            // Removing the entry means each callback fires at most once; a second response with
            // the same id finds nothing and is logged.
            ResponseCallback callback = pendingCallbacks.remove(transactionContent[1]);
            if (callback == null) {
                Logger2.error("WeChatOpenApiClient", "callback not available");
                return;
            }
            // The callback is stored untyped, so a response of another type than the callback
            // expects can throw ClassCastException, which is logged here.
            try {
                callback.onResp(resp);
            } catch (ClassCastException e) {
                Logger2.warn("WeChatOpenApiClient", "onResponse: %s", e);
            }
        } else {
            Logger2.error("WeChatOpenApiClient", "transaction not available");
        }
    }


    public void init(Context context, String appId) {
        register(context, appId, false);
    }

    /**
     * Without force, a second call keeps the existing API and ignores the new appId.
     */
    private void register(Context context, String appId, boolean force) {
        if (api != null && !force) {
            return;
        }
        this.appId = appId;
        api = WeChatApiFactory.createApi(context, appId);
        // Routes the SDK's own log output into Logger2 at the matching levels.
        api.setLogImpl(new ILog() {
            @Override
            public void v(String tag, String msg) {
                Logger2.verbose(tag, msg);
            }

            @Override
            public void d(String tag, String msg) {
                Logger2.debug(tag, msg);
            }

            @Override
            public void i(String tag, String msg) {
                Logger2.info(tag, msg);
            }

            @Override
            public void w(String tag, String msg) {
                Logger2.warn(tag, msg);
            }

            @Override
            public void e(String tag, String msg) {
                Logger2.error(tag, msg);
            }
        });
        api.registerApp(appId);
    }

    /**
     * Creates and registers a new API with the stored appId; it does nothing if init never ran.
     */
    public void reregister(Context context) {
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        register(context, appId, true);
    }

    /**
     * Handles intents that WeChat delivers back to the app: the SDK passes requests to
     * handleRequest and responses to handleResponse, and nothing happens before init.
     */
    void handleIntent(Intent intent) {
        if (api == null) {
            return;
        }
        api.handleIntent(intent, new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {
                handleRequest(baseReq);
            }

            @Override
            public void onResp(BaseResp baseResp) {
                handleResponse(baseResp);
            }
        });
    }

    public void openWeChatApp() {
        api.openWXApp();
    }

    /**
     * Callback type for sendRequest; it adds nothing to ShareResultCallback and is called with the
     * response.
     */
    public interface ResponseCallback<T extends BaseResp> extends ShareResultCallback<T> {
    }
}
