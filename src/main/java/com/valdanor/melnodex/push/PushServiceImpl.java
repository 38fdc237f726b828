/*
 * Sets up the device's push channels at app start and reports push tokens to the server through
 * PushTokenManager. init stores the application context and fills the shared PushPlatformConfig
 * singletons with credentials. It then registers a listener and walks the channel list, enabling
 * and initialising only the type that pushConfig picks for the ROM and disabling the others. Each
 * successful registration restarts a 10-second main-thread timer; when the timer fires and the
 * user is logged in, the stored tokens are bound. onTerminate de-initialises every channel that
 * ServiceLoader finds.
 */
package com.valdanor.melnodex.push;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melnodex.api.IPushService;
import com.melnodex.tuanzhang.app.PddApp;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.push.base.PushChannel;
import com.valdanor.pinduoduo.push.base.PushListenerDispatcher;
import com.valdanor.pinduoduo.push.base.PushPlatformConfig;
import com.valdanor.pinduoduo.push.base.PushType;
import com.valdanor.pinduoduo.push.base.EmptyPushCallback;

import java.util.Collections;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.Set;

public class PushServiceImpl implements IPushService {

    private static final String TAG = "PushServiceImpl";

    private static final String MERCHANT_ONLINE_MI_PUSH_ID = "YOUR_MI_PUSH_APP_ID";
    private static final String MERCHANT_ONLINE_MI_PUSH_KEY = "YOUR_MI_PUSH_APP_KEY";

    private static final String MERCHANT_ONLINE_OP_PUSH_KEY = "YOUR_OPPO_PUSH_APP_KEY";
    private static final String MERCHANT_ONLINE_OP_PUSH_SECRET = "YOUR_OPPO_PUSH_APP_SECRET";

    /**
     * Bound to the main looper, so the delayed bind and its login check run on the UI thread.
     */
    private Handler bindTokenHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads the context field, so init must have run first; if the user is not logged in when it
     * fires, nothing is bound and it does not reschedule itself.
     */
    private Runnable bindTokenRunnable = new Runnable() {
        @Override
        public void run() {
            if (PddApp.getInstance().isLogin()) {
                PushTokenManager.getInstance().bindToken(context);
            }
        }
    };

    private Context context;

    public PushServiceImpl() {
    }

    @Override
    public void onTerminate(Context context) {
        // Channels are discovered here with ServiceLoader rather than through
        // PushListenerDispatcher, and every one found is de-initialised, whichever was enabled.
        for (PushChannel channel : ServiceLoader.load(PushChannel.class)) {
            channel.deInit(context);
        }
    }

    @Override
    public void init(Application context) {

        this.context = context;

        // Credentials are written before the channel loop below initialises any channel.
        PushPlatformConfig.PushCredentials.INSTANCE.setAppId(MERCHANT_ONLINE_MI_PUSH_ID);
        PushPlatformConfig.PushCredentials.INSTANCE.setAppKey(MERCHANT_ONLINE_MI_PUSH_KEY);

        PushPlatformConfig.OppoPushInfo.INSTANCE.setAppKey(MERCHANT_ONLINE_OP_PUSH_KEY);
        PushPlatformConfig.OppoPushInfo.INSTANCE.setAppSecret(MERCHANT_ONLINE_OP_PUSH_SECRET);

        PushPlatformConfig.PushSwitchState.INSTANCE.setPushId("YOUR_PUSH_APP_ID");

        // 通过监听注册成功，再上传
        PushListenerDispatcher.INSTANCE.addListener(new EmptyPushCallback() {
            @Override
            public void onRegisterSuccess(Context context, PushType t, String token) {
                super.onRegisterSuccess(context, t, token);
                Logger2.info(TAG, "onRegisterSuccess: " + t + " " + token);

                // Every success reschedules the same runnable, so callbacks from several channels,
                // or repeated ones, collapse into a single bind.
                scheduleBindToken();
            }

            @Override
            public void onRegisterFailure(Context context, PushType t, int errorCode, String message) {
                super.onRegisterFailure(context, t, errorCode, message);
                Logger2.info(TAG, "onRegisterFailure: " + t + " " + errorCode + " " + message);
            }
        });

        // 选择生效哪一个推送，必须手动保证只有一个生效，否则会有多token上传

        Set<PushType> pushSet = pushConfig();

        // pushSet holds at most one type, so at most one channel is enabled and initialised, with
        // enablePush called before init; on an unrecognised ROM the set is empty and every channel
        // is disabled.
        Iterator<PushChannel> iterator = PushListenerDispatcher.INSTANCE.loadChannels();
        while (iterator.hasNext()) {
            PushChannel channel = iterator.next();
            if (pushSet.contains(channel.getType())) {
                channel.enablePush(context);
                channel.init(context);
            } else {
                channel.disablePush(context);
            }
        }
    }

    /**
     * The checks run in order, so a ROM that passes more than one resolves to the first match:
     * EMUI, then OPPO, then MIUI.
     */
    private Set<PushType> pushConfig() {
        if (RomOsUtil.isEmui()) {
            Logger2.info(TAG, "isEmui");
            return Collections.singleton(PushType.HUAWEI);
        } else if (RomOsUtil.isOppo()) {
            Logger2.info(TAG, "isOppo");
            return Collections.singleton(PushType.OPPO);
        } else if (RomOsUtil.isMiui()) {
            Logger2.info(TAG, "isMiui");
            return Collections.singleton(PushType.XIAOMI);
        } else {
            Logger2.info(TAG, "emptySet");
            return Collections.emptySet();
        }
    }

    @Override
    public void bindPushToken(Context context) {
        // Binds at once, without the delay and the login check that scheduleBindToken applies.
        PushTokenManager.getInstance().bindToken(context);
    }

    @Override
    public void unbindPushToken(Context context) {
        PushTokenManager.getInstance().unbindToken(context);
    }

    private void scheduleBindToken() {
        // 10秒后绑定
        bindTokenHandler.removeCallbacks(bindTokenRunnable);
        bindTokenHandler.postDelayed(bindTokenRunnable, 10000L);
    }
}
