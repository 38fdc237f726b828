/*
 * Records in the tzInit KV store whether the user accepted the protocol and whether permissions
 * were requested, and gates UA, PddId and X5 setup on that acceptance. initKv is assigned only in
 * init, so init has to run before any other method. init also carries a true acceptance flag over
 * from SessionStore into the new store. initSecure reaches ISecureService through the router, and
 * initX5 moves web-view setup onto a worker thread.
 */
package com.melnodex.tuanzhang.app;

import com.melnodex.api.IUserProtocolService;
import com.melnodex.api.KvHelper;
import com.melnodex.tuanzhang.storage.SessionStore;
import com.tencent.smtt.sdk.QbSdk;
import com.valdanor.kv.KvProvider;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.appcontext.AppContext;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.router.Router;

import java.util.HashMap;

public class UserProtocolServiceImpl implements IUserProtocolService {

    private static final String TAG = "UserProtocolService";

    private static final String KV_HAS_PROTOCOL_SHOWN = "KV_HAS_PROTOCOL_SHOWN";
    private static final String KV_HAS_PERMISSION_REQUEST = "KV_HAS_PERMISSION_REQUEST";

    private KvProvider.KvEditor initKv;


    @Override
    public void init() {
        initKv = KvHelper.createKv("tzInit", true);
        //兼容老用户,采用新版
        boolean isUserAgreeProtocol = SessionStore.INSTANCE.getBoolean(KV_HAS_PROTOCOL_SHOWN, false);
        // Only a true legacy value is copied; a false or missing one leaves whatever tzInit
        // already holds.
        if (isUserAgreeProtocol) {
            userAgreeProtocol();
        }
    }

    @Override
    public boolean isUserAgreeProtocol() {
        return initKv.getBoolean(KV_HAS_PROTOCOL_SHOWN, false);
    }

    @Override
    public void userAgreeProtocol() {
        initKv.putBoolean(KV_HAS_PROTOCOL_SHOWN, true);
    }

    @Override
    public boolean isPermissionRequest() {
        return initKv.getBoolean(KV_HAS_PERMISSION_REQUEST, false);
    }

    @Override
    public void permissionRequest() {
        initKv.putBoolean(KV_HAS_PERMISSION_REQUEST, true);
    }

    @Override
    public void initUa() {
        // Nothing happens until the user has accepted, and initSecure and initX5 use the same
        // check.
        if (!isUserAgreeProtocol()) {
            return;
        }
        long st = System.currentTimeMillis();
        // Arguments are evaluated left to right, so the elapsed time covers the getUserAgent call.
        Logger2.info(TAG, "init ua %s %d ms", PddApp.getInstance().getUserAgent(), System.currentTimeMillis() - st);
    }

    @Override
    public void initSecure() {
        if (!isUserAgreeProtocol()) {
            return;
        }
        long st = System.currentTimeMillis();
        // The logged time covers only the initPddId call itself, not any work that call schedules
        // on other threads.
        Router.build(ISecureService.NAME).getGlobalService(ISecureService.class).initPddId(AppContext.getApplication());
        Logger2.info(TAG, "initPddId  %d ms", System.currentTimeMillis() - st);
    }

    @Override
    public void initX5() {
        if (!isUserAgreeProtocol()) {
            return;
        }
        ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.HX, "UserProtocolServiceImpl#initX5", () -> doX5Init());
    }


    private void doX5Init() {
        long startTime = System.currentTimeMillis();
        // 设置X5 相关配置
        HashMap<String, Object> map = new HashMap<>();
        // These two settings reach QbSdk through initTbsSettings before initX5Environment starts.
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", false);
        Logger2.info(TAG, "initTbsSettings start");
        QbSdk.initTbsSettings(map);
        Logger2.info(TAG, "initTbsSettings end");
        QbSdk.initX5Environment(AppContext.getApplication(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                Logger2.info(TAG, "onCoreInitFinished  consume %d ms", System.currentTimeMillis() - startTime);
            }

            @Override
            public void onViewInitFinished(boolean b) {
                Logger2.info(TAG, "onViewInitFinished  consume %d ms", System.currentTimeMillis() - startTime);
            }
        });
        // This line logs when initX5Environment returns; the callbacks above may log later,
        // measured from the same startTime.
        Logger2.info(TAG, "initX5 consume %d", System.currentTimeMillis() - startTime);
    }
}
