/*
 * Receives Huawei push callbacks and forwards them to PushCenter tagged PushType.HUAWEI. Tokens
 * become registration success, opened or button-clicked notifications become clicks, and
 * pass-through payloads become messages. Each override also calls the matching PushReceiver
 * method. All instances share one static single-thread executor, which the constructor places in
 * the inherited field.
 */
package com.huawei.hms.support.api.push;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.push.base.PushCenter;
import com.valdanor.pinduoduo.push.base.PushType;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 华为系统通知接收广播
 * @desc 接收华为推送过来的通知和消息
 */
public class HuaweiHmsPushReceiver extends PushReceiver {

    private static final String TAG = "HuaweiHmsPushReceiver";
    private static ThreadPoolExecutor sExecutor = null;

    /**
     * The executor goes into the inherited field a. All instances share one single-thread pool
     * built on the first construction, so each receiver does not start its own thread.
     */
    public HuaweiHmsPushReceiver() {
        if (sExecutor == null) {
            // Core and maximum size of 1 with an unbounded LinkedBlockingQueue run submitted tasks
            // one at a time, in order. The 60-second keep-alive does not end the single core
            // thread, because core-thread timeout is off by default.
            sExecutor = new ThreadPoolExecutor(1, 1,
                    60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
        this.a = sExecutor;
        Logger2.info(TAG, "HuaweiHmsPushReceiver init");
    }

    /**
     * 接收华为 PushToken
     *
     * Token 为空时使用空字符串""
     */
    @Override
    public void onToken(Context context, String token) {
        super.onToken(context, token);
        if (token == null) {
            token = "";
        }
        PushCenter.INSTANCE.onRegisterSuccess(context, PushType.HUAWEI, token);
    }

    /**
     * 华为 Push 事件回调
     */
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        Logger2.info(TAG, "onEvent event=%s,extra=%s", event != null ? event.name() : "", extras);
        // Only these two events are forwarded as clicks; every event, including these two, still
        // reaches super.onEvent afterwards.
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            String extraMsg = extras.getString("pushMsg");
            // A missing pushNotifyId reads as 0, which skips the cancel below; a non-zero id
            // removes that notification from the tray after the click is forwarded.
            int notifyId = extras.getInt("pushNotifyId", 0);
            PushCenter.INSTANCE.onNotificationClicked(context, PushType.HUAWEI, extraMsg);
            if (notifyId != 0) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notifyId);
            }
        }
        // 调用系统兜底事件回调
        super.onEvent(context, event, extras);
    }

    /**
     * 接收到透传消息
     *
     * byte[] 是编码格式为 UTF-8 的 string
     */
    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        String content = "";
        try {
            content = new String(msg, "UTF-8");
            PushCenter.INSTANCE.onMessageReceived(context, PushType.HUAWEI, content);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 调用父类同名函数
        return super.onPushMsg(context, msg, extras);
    }
}
