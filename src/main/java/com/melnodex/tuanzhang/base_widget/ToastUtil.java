/*
 * Shows short text toasts for the whole app from any thread. Every public entry resolves its text,
 * often from a string resource through the application context, and hands it to showCustomToast.
 * That method drops empty text and drops calls that arrive within durationMs of the previous show.
 * Otherwise it posts to a main-looper Handler, which builds a white-text TextView toast with its
 * own background and padding. Static fields hold the current toast, the last show time, the
 * throttle window and the first toast's default placement, and every call reads and writes them.
 */
package com.melnodex.tuanzhang.base_widget;

import android.app.PddActivityThread;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

public class ToastUtil {
    /**
     * Created on first use and shared by every toast. It is bound to the main looper, so the Toast
     * is built and shown on the UI thread whatever thread calls show.
     */
    private static Handler mainHandler;
    /**
     * The most recently created custom toast; cancelToast cancels whatever this field holds when
     * it runs.
     */
    private static Toast toast;
    /**
     * -1 means the default placement has not been captured yet. The first created toast copies its
     * gravity and offsets here, and later calls reuse them.
     */
    private static int savedGravity = -1;
    private static int savedXOffset;
    private static int savedYOffset;
    /**
     * Set on the main thread when a toast is actually shown and 0 until then, so the first call is
     * never throttled.
     */
    private static long lastShowTime;
    /**
     * Throttle window in ms. After each show it becomes 2000 for LENGTH_SHORT, 3500 for
     * LENGTH_LONG, or the raw duration value otherwise.
     */
    private static long durationMs = 2000L;

    public ToastUtil() {
    }

    /**
     * The context argument only gets a null fallback; the same shared main-looper handler is
     * returned either way.
     */
    private static Handler getHandler(Context context) {
        if (context == null) {
            context = PddActivityThread.getApplication();
        }

        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }

    public static void show(int msgId) {
        Context context = PddActivityThread.getApplication();
        showCustomToast(context.getResources().getText(msgId), Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    public static void show(String msg) {
        show(msg, Gravity.CENTER);
    }

    public static void show(String msg, int gravity) {
        showCustomToast(msg, gravity, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String message) {
        showCustomToast(message, Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    /**
     * A null context falls back to the application, so the resource lookup never runs against
     * null.
     */
    public static void show(Context context, int stringId) {
        if (context == null) {
            context = PddActivityThread.getApplication();
        }

        showCustomToast(context.getResources().getText(stringId), Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    public static void showRes(int msgId) {
        show(msgId);
    }

    public static void showResWithGravity(int msgId, int gravity) {
        showCustomToast(PddActivityThread.getApplication().getResources().getText(msgId), gravity, Toast.LENGTH_SHORT);
    }

    public static void showString(String msg) {
        show(msg);
    }

    public static void showStringRes(int msgId) {
        show(msgId);
    }

    public static void showText(Context context, String message) {
        show(context, message);
    }

    /**
     * durationMs is swapped in only for this call's throttle check, because showCustomToast reads
     * it synchronously and it is reset to 2000 right after posting. The posted runnable later
     * overwrites it with 3500, since this toast is LENGTH_LONG. The cancel task is posted to the
     * HX thread-pool group with a delay of cancelDelay.
     */
    public static void showSharePageToast(int msgId, int gravity, int cancelDelay, long durationMs) {
        ToastUtil.durationMs = durationMs;
        Context context = PddActivityThread.getApplication();
        CharSequence msgText = context.getResources().getText(msgId);
        showCustomToast(msgText, gravity, Toast.LENGTH_LONG);
        ThreadPoolManager.getInstance().postGroupTaskDelayed(ThreadBiz.HX, "ToastUtil#showSharePageCustomToast",
                () -> cancelToast(msgText), cancelDelay);
        ToastUtil.durationMs = 2000L;
    }

    /**
     * Cancels whichever toast the static field holds at that moment; msgText only goes to the log.
     */
    private static void cancelToast(CharSequence msgText) {
        if (toast != null) {
            Logger2.info("ToastUtil", "showSharePageCustomToast  cancel %s", msgText);
            toast.cancel();
        }
    }

    /**
     * With these defaults a call is throttled only if the last toast appeared less than 1000 ms
     * ago, and the cancel task is posted with a delay of 1000.
     */
    public static void showSharePageToast(int messageId, int gravity) {
        showSharePageToast(messageId, gravity, 1000, 1000);
    }

    /**
     * Runs in two phases: the empty-text check and throttle run on the caller's thread, and the
     * view work runs later on the main thread. Because lastShowTime changes only inside the posted
     * runnable, several calls made before it runs all pass the throttle.
     */
    public static void showCustomToast(CharSequence msg, int gravity, int duration) {
        Context context = PddActivityThread.getApplication();
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // Example: a LENGTH_SHORT toast shown at t=10000 sets durationMs to 2000. A call at 11500
        // gives 1500 and is dropped, while a call at 12000 gives 2000 and goes through. A
        // difference of 0 or less is not throttled.
        long showDuration = System.currentTimeMillis() - lastShowTime;
        if (0 < showDuration && showDuration < durationMs) {
            return;
        } else {
            Logger2.info("ToastUtil", "showCustomToast  %s", msg);
        }
        getHandler(context).post(new Runnable() {
            @Override
            public void run() {
                int finalDuration = duration;
                // Negative durations fall back to LENGTH_SHORT before the value feeds both the
                // Toast and the next throttle window.
                if (duration < 0) {
                    finalDuration = Toast.LENGTH_SHORT;
                }

                // Chooses between building a new toast and reusing the static one; the reuse
                // branch only works when the existing view is a TextView.
                if (shouldCreateToast(toast)) {
                    Logger2.info("ToastUtil", "showCustomToast  createNewToast %s", msg);
                    toast = new Toast(context);
                    TextView toastView = new TextView(context);
                    toastView.setText(msg);
                    toastView.setTextColor(Color.WHITE);
                    toastView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    toastView.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableIds.toastBackground));
                    toastView.setGravity(Gravity.CENTER);
                    toastView.setMaxWidth(ScreenUtil.dpToPx(270.0F));
                    int horizontalPadding = ScreenUtil.dpToPx(14.0F);
                    int verticalPadding = ScreenUtil.dpToPx(12.0F);
                    toastView.setPadding(horizontalPadding, verticalPadding,
                            horizontalPadding, verticalPadding);
                    toast.setView(toastView);
                    toast.setDuration(finalDuration);
                    if (savedGravity == -1) {
                        savedGravity = toast.getGravity();
                        savedXOffset = toast.getXOffset();
                        savedYOffset = toast.getYOffset();
                    }
                } else {
                    // Without a TextView view, a stock makeText toast is shown instead, and the
                    // method returns before lastShowTime, durationMs or gravity are touched.
                    if (toast.getView() == null || !(toast.getView() instanceof TextView)) {
                        Toast.makeText(context, msg, finalDuration).show();
                        Logger2.info("ToastUtil", "showCustomToast  makeText %s", msg);
                        return;
                    }
                    ((TextView) toast.getView()).setText(msg);
                    toast.setDuration(finalDuration);
                }
                // Recorded just before showing, so the next call's throttle measures from this
                // toast.
                lastShowTime = System.currentTimeMillis();
                durationMs = finalDuration == Toast.LENGTH_SHORT ? 2000L
                        : finalDuration == Toast.LENGTH_LONG ? 3500L : finalDuration;
                // A gravity of -1, or one equal to the captured default, restores the default
                // together with its offsets; any other value is applied with zero offsets.
                // Example: CENTER differing from the saved default gives setGravity(CENTER, 0, 0).
                if (gravity != -1 && gravity != savedGravity) {
                    toast.setGravity(gravity, 0, 0);
                } else {
                    toast.setGravity(savedGravity, savedXOffset, savedYOffset);
                }

                Logger2.info("ToastUtil", "showCustomToast  show %s", msg);
                toast.show();
            }
        });
    }

    private static boolean shouldCreateToast(Toast toast) {
        return true;
    }
}
