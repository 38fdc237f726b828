/*
 * Sends the device's stored push tokens to the server, or asks the server to invalidate them, as
 * JSON POSTs on the app's HTTP client. bindToken gathers every non-empty stored token together
 * with device, user, overlay-permission and time data. unbindToken sends only the token strings
 * and the uid, and returns early when none are stored. Both methods choose request headers by the
 * same flag and only log the outcome. The single shared instance keeps one TokenBindHandler, which
 * is rebuilt once its weakly held context has been collected.
 */
package com.valdanor.melnodex.push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.base.storage.TzAbConstants;
import com.melnodex.tuanzhang.network.ApiHttpClients;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.valdanor.logger.Logger2;
import com.valdanor.melnodex.push.bean.BindPushTokenReq;
import com.valdanor.melnodex.push.bean.UnbindPushTokenReq;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.push.base.PushTokenStore;
import com.valdanor.pinduoduo.push.base.PushType;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PushTokenManager {
    /**
     * Same tag as PushServiceImpl, so log lines from both classes appear together.
     */
    private static final String TAG = "PushServiceImpl";

    private PushTokenManager() {
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation makes that happen once, even across threads.
     */
    private static class InstanceHolder {
        private static final PushTokenManager INSTANCE = new PushTokenManager();
    }

    public static PushTokenManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private TokenBindHandler handler;

    public void bindToken(Context context) {

        // The handler is recreated when missing or when its context has been collected; otherwise
        // any queued MSG_TOKEN_BIND is removed so that a pending rebind does not follow this call.
        if (handler == null || handler.isContextCleared()) {
            handler = new TokenBindHandler(context);
        } else {
            handler.removeMessages(TokenBindHandler.MSG_TOKEN_BIND);
        }
        final String url = HostConfig.getInstance().getChannelRecordUrl();

        // Empty when no channel holds a token yet; the request is still sent, with an empty
        // channel list.
        List<BindPushTokenReq.UserTraceInfoBean.ChannelInfosBean> tokens = buildChannelInfos();


        BindPushTokenReq tokenRequest = new BindPushTokenReq();

        BindPushTokenReq.UserTraceInfoBean traceInfoBean = new BindPushTokenReq.UserTraceInfoBean();
        tokenRequest.setUser_trace_info(traceInfoBean);//注入绑定数据
        traceInfoBean.setApp_version(PddApp.getInstance().getAppVersion());
        traceInfoBean.setChannel_infos(tokens);//设置渠道数据
        traceInfoBean.setFloat_window(OverlayPermissionHelper.hasOverlayPermission(context)? 1: 0);//是否有悬浮窗权限
        traceInfoBean.setIs_push_enabled(1);//是否支持通知栏
        traceInfoBean.setPlatform("android");
        traceInfoBean.setApp_type(1);
        // Milliseconds are divided by 1000 before the cast, so the fraction is dropped: 12,999 ms
        // gives 12.
        traceInfoBean.setRecord_time((int) (System.currentTimeMillis() / 1000L));//时间
        traceInfoBean.setUid(PddApp.getInstance().getUid());//uid
        traceInfoBean.setDevice_model(Build.MODEL);//设备型号

        String json = JsonFormatUtils.toJson(tokenRequest);
        Logger2.info(TAG, "uid:" + PddApp.getInstance().getUserId() + ", bind token %s", json);

        // 网络访问
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                json);

        String etag = PddApp.getInstance().getEtag();
        Request request;
        // With the flag set, neither the AccessToken nor the etag header is added; otherwise both
        // are, using the etag read just above.
        if (TzAbConstants.isNoDoubleToken()) {
            //直接下线双Token 不用带etag 与 Access-Token了
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .header("AccessToken", PddApp.getInstance().getAccessToken())
                    .header("etag", etag)
                    .post(body)
                    .build();
        }

        // enqueue runs these callbacks on the client's worker threads; failures and server replies
        // are only logged, and the stored tokens are left unchanged.
        ApiHttpClients.getAppClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger2.error(TAG, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Reads the whole body as one string; the catch covers read errors and
                    // IllegalStateException.
                    String body = response.body().string();
                    Logger2.info(TAG, "bind token result:" + body);
                } catch (IOException | IllegalStateException e) {
                    Logger2.info(TAG, e);
                }
            }
        });
    }

    public void unbindToken(Context context) {
        if (handler == null || handler.isContextCleared()) {
            handler = new TokenBindHandler(context);
        } else {
            handler.removeMessages(TokenBindHandler.MSG_TOKEN_BIND);
        }

        // Same three channels, in the same order, as buildChannelInfos, but only the token
        // strings.
        List<String> tokens = collectChannelTokens();

        // With nothing stored there is nothing to invalidate, so no request is sent; the handler
        // has already been set up above.
        if (tokens.isEmpty()) {
            return;
        }

        Logger2.info(TAG, "should delete token %s", tokens);

        final String url = HostConfig.getInstance().getChannelInvalidUrl();

        // 构造请求体
        UnbindPushTokenReq tokenUnbindRequest = new UnbindPushTokenReq();
        tokenUnbindRequest.setChannel_token(tokens);
        tokenUnbindRequest.setUid(PddApp.getInstance().getUid());

        String json = JsonFormatUtils.toJson(tokenUnbindRequest);

        // 网络访问
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                json);

        String etag = PddApp.getInstance().getEtag();

        Request request;
        if (TzAbConstants.isNoDoubleToken()) {
            //直接下线双Token 不用带etag 与 Access-Token了
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .header("AccessToken", PddApp.getInstance().getAccessToken())
                    .header("etag", etag)
                    .post(body)
                    .build();
        }

        ApiHttpClients.getAppClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger2.error(TAG, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    Logger2.info(TAG, "unbind token result:" + body);
                } catch (IOException | IllegalStateException e) {
                    Logger2.info(TAG, e);
                }
            }
        });
    }

    /**
     * The uid here is the device identifier from getUserIdentifier, not the account uid put on the
     * trace info; the brand is Build.BRAND in lower case.
     */
    private List<BindPushTokenReq.UserTraceInfoBean.ChannelInfosBean> buildChannelInfos() {
        String uid = getUserIdentifier();

        String brand = Build.BRAND.toLowerCase();

        List<BindPushTokenReq.UserTraceInfoBean.ChannelInfosBean> channelInfos = new ArrayList();

        // Checks XIAOMI, HUAWEI, then OPPO, adding an entry only for a non-empty token; getToken
        // must return non-null, since isEmpty is called on its result directly.
        if(!PushTokenStore.getToken(PushType.XIAOMI).isEmpty()){
            channelInfos.add(new BindPushTokenReq.UserTraceInfoBean.ChannelInfosBean(PushTokenStore.getToken(PushType.XIAOMI), "xiaomi", uid, brand));
        }
        if (!PushTokenStore.getToken(PushType.HUAWEI).isEmpty()) {
            channelInfos.add(new BindPushTokenReq.UserTraceInfoBean.ChannelInfosBean(PushTokenStore.getToken(PushType.HUAWEI), "huawei", uid, brand));
        }
        if (!PushTokenStore.getToken(PushType.OPPO).isEmpty()) {
            channelInfos.add(new BindPushTokenReq.UserTraceInfoBean.ChannelInfosBean(PushTokenStore.getToken(PushType.OPPO), "oppo", uid, brand));
        }
        return channelInfos;
    }

    private List<String> collectChannelTokens() {
        List<String> tokens = new ArrayList<>();
        if (!PushTokenStore.getToken(PushType.XIAOMI).isEmpty()) {
            tokens.add(PushTokenStore.getToken(PushType.XIAOMI));
        }

        if (!PushTokenStore.getToken(PushType.HUAWEI).isEmpty()) {
            tokens.add(PushTokenStore.getToken(PushType.HUAWEI));
        }

        if (!PushTokenStore.getToken(PushType.OPPO).isEmpty()) {
            tokens.add(PushTokenStore.getToken(PushType.OPPO));
        }

        return tokens;
    }

    private static String getUserIdentifier() {
        String deviceId = PddApp.getInstance().getDeviceId();
        // TextUtils.isEmpty treats null and "" alike, so either one falls through to the backup
        // id.
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        return PddApp.getInstance().getBackupDeviceId();
    }

    /**
     * Holds the context weakly so that a queued message does not keep it alive; a message is acted
     * on only while the context still exists.
     */
    static class TokenBindHandler extends Handler {

        static final int MSG_TOKEN_BIND = 1;

        private WeakReference<Context> contextRef;

        /**
         * The no-argument Handler constructor binds to the calling thread's looper, so bindToken
         * and unbindToken must run on a thread that has one, such as the main thread.
         */
        public TokenBindHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        public boolean isContextCleared() {
            return contextRef.get() == null;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TOKEN_BIND) {
                if (contextRef.get() != null) {
                    // Re-enters bindToken, which reuses this handler and removes any other pending
                    // MSG_TOKEN_BIND before sending.
                    PushTokenManager.getInstance().bindToken(contextRef.get());
                }
            }
        }
    }
}
