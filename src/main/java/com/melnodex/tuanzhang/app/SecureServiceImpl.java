/*
 * Fetches a PddId from the server and hands it to the registered listeners. initPddId collects the
 * login uid, the stored PddId, the cookie for the H5 domain, a scene marker and, behind A/B
 * switches, the OAID into a map. A worker thread signs the map natively, the main thread builds a
 * JSON POST to the phantom URL, and OkHttp's callback parses the reply. A non-empty id is saved to
 * SessionStore and shared preferences, Titan is notified, and each listener is called with the id.
 * Errors are logged or dropped, so listeners are called only on success.
 */
package com.melnodex.tuanzhang.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melnodex.tuanzhang.base.storage.TzAbConstants;
import com.melnodex.tuanzhang.bean.PddIdReq;
import com.melnodex.tuanzhang.bean.PddIdResp;
import com.melnodex.tuanzhang.network.ApiHttpClients;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.melnodex.tuanzhang.storage.SessionStore;
import com.google.gson.Gson;
import com.tencent.smtt.sdk.CookieManager;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.OaidManager;
import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.secure.SecureNative;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SecureServiceImpl implements ISecureService {

    private static final String TAG = "SecureServiceImpl";

    private static final String KEY_OLD_PDD_ID = "pddid";
    private static final String KEY_USER_ID = "uid";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_SCENE = "scene";
    private static final String PDD_JINBAO = "pdd_jinbao";

    /**
     * This static main-looper handler is shared by all instances and moves request building back
     * onto the main thread after signing.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Listeners keep their registration order and duplicates are allowed; remove drops only the
     * first matching entry.
     */
    private final List<StringCallback> listeners = new ArrayList<>();

    @Override
    public void initPddId(Context context) {
        requestPddId(context);
    }

    @Override
    public void addPddIdListener(StringCallback listener) {
        listeners.add(listener);
    }

    @Override
    public void removePddIdListener(StringCallback listener) {
        listeners.remove(listener);
    }

    private void requestPddId(Context context) {
        //获取uid
        Logger2.info(TAG, "requestPddId, uid = %s, cookie present = %s"
                , String.valueOf(PddApp.getInstance().getUid()),
                !TextUtils.isEmpty(CookieManager.getInstance().getCookie(HostConfig.getInstance().getH5Domain())));
        Map<String, String> userData = new HashMap<>();
        // A logged-out user gets an explicit null uid entry, so the uid key is present in both
        // cases.
        if (!PddApp.getInstance().isLogin()) {
            userData.put(KEY_USER_ID, null);
        } else {
            userData.put(KEY_USER_ID, String.valueOf(PddApp.getInstance().getUid()));
        }

        userData.put(KEY_OLD_PDD_ID, PddApp.getInstance().getPddId());
        userData.put(KEY_COOKIE, CookieManager.getInstance().getCookie(HostConfig.getInstance().getH5Domain()));

        // The OAID is read here only when it is enabled and not deferred; when isInitOaidLate is
        // true, the worker adds it whether or not isAddOaid is set.
        if (TzAbConstants.isAddOaid() && !TzAbConstants.isInitOaidLate()) {
            OaidManager.getInstance().init(context);
            userData.put("oaid", OaidManager.getInstance().getOaid());
        }

        userData.put(KEY_SCENE, "1");
        Logger2.info(TAG, "requestPddId, userData keys = %s", userData.keySet());
        // Signing runs on the HX worker pool, and the lambda captures userData, which may still
        // gain the oaid entry there.
        ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.HX, "SecureServiceImpl#requestPddId", () -> {
            if (TzAbConstants.isInitOaidLate()) {
                OaidManager.getInstance().init(context);
                String oaid = OaidManager.getInstance().getOaid();
                userData.put("oaid", oaid);
                Logger2.info(TAG, "oaid = " + oaid);
            }
            try {
                // SecureNative turns the whole map into one signed string; a Throwable from this
                // call is caught below and ends the attempt without notifying anyone.
                final String encryptString = SecureNative.signRequest(context, userData);
                // The posted runnable runs later on the main thread, so exceptions thrown inside
                // it are not covered by the catch below.
                handler.post(() -> {
                    PddIdReq req = new PddIdReq();
                    req.setEncryptInfo(encryptString);
                    req.setName(PDD_JINBAO);
                    Logger2.info(TAG, "requestPddId, req = %s", req);

                    RequestBody body = RequestBody.create(
                            MediaType.parse("application/json"),
                            new Gson().toJson(req)
                    );

                    Request httpRequest = new Request.Builder()
                            .url(HostConfig.getInstance().getPhantomUrl())
                            .post(body)
                            .build();

                    // enqueue runs the call asynchronously, so onFailure and onResponse arrive on
                    // OkHttp dispatcher threads, not on the main thread.
                    ApiHttpClients.getAppClient().newCall(httpRequest).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger2.info(TAG, "requestPddId failure, resp = %s", e.getMessage());

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Responses that are not successful, or that have no body, are ignored
                            // without logging; body().string() reads the body fully and closes it.
                            if (response.isSuccessful() && response.body() != null) {
                                String data = response.body().string();
                                Logger2.info(TAG, "requestPddId success, resp = %s", data);
                                PddIdResp pddIdResp = JsonFormatUtils.fromJson(data, PddIdResp.class);
                                // A null parse result or an empty id stops here, so neither
                                // storage nor the listeners see it.
                                if (pddIdResp != null && !TextUtils.isEmpty(pddIdResp.getPddId())) {
                                    String id = pddIdResp.getPddId();
                                    // The id is saved before Titan.onAppInfoChange and the
                                    // listeners run, so anything they read back from SessionStore
                                    // already holds the new id.
                                    savePddId(id);

                                    Titan.onAppInfoChange();

                                    for (StringCallback callback : listeners) {
                                        callback.onResult(id);
                                    }
                                }
                            }
                        }
                    });

                });
            } catch (Throwable e) {
                Logger2.info(TAG, "requestPddId onError, resp = %s", e.getMessage());
            }
        });
    }

    /**
     * Writes the id to two places, SessionStore and the tz_config_common preferences under pdd_id;
     * commit makes the preferences write synchronous.
     */
    private static void savePddId(String pddId) {
        SessionStore.INSTANCE.setPddId(pddId);
        SharedPreferences.Editor prefs = BaseKit.getContext()
                .getSharedPreferences("tz_config_common", Context.MODE_MULTI_PROCESS).edit();
        prefs.putString("pdd_id", pddId);
        prefs.commit();
    }
}
