/*
 * Shows a countdown as hours, minutes and seconds, plus an optional tenth-of-a-second digit,
 * inside an inflated LinearLayout. The constructor binds the child TextViews, reads XML attributes
 * into style fields and creates a nested ticker. start() stores the listener and target, restyles,
 * and starts the ticker. The ticker's handler wakes on a shared background HandlerThread, reads
 * the server time and posts to ThreadPoolManager's main handler. There, dispatchTick schedules the
 * next tick and calls the view's callback, which forwards to the listener and splits the remaining
 * milliseconds into digit texts. Attaching to a window resumes the ticker and detaching cancels
 * it.
 */
package com.melnodex.tuanzhang.base_widget.countdowm;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnodex.tuanzhang.base_widget.AppResources;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeUtil;
import com.valdanor.pinduoduo.basekit.util2.DateUtil;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Style fields are filled once from attributes and reapplied on each start(); the three digit
 * fields get a fixed width in the constructor.
 */
public class CustomCountDownView extends LinearLayout {

    private static String abKeyCountDownFactor = "ab_goods_count_down_view_factor_4700";

    /**
     * 中间两位数的背景
     */
    private int digitBackground;

    /**
     * 数字颜色
     */
    private int digitTextColor;

    /**
     * 数字大小
     */
    private float digitTextSize;

    /**
     * 数字之间的间距
     */
    private float digitMargin;

    /**
     * 小数点的颜色
     */
    private int colonTextColor;

    /**
     * 小数点的大小
     */
    private float colonTextSize;

    /**
     * 毫秒颜色
     */
    private int msTextColor;

    /**
     * 毫秒文字大小
     */
    private float msTextSize;

    /**
     * 未使用
     */
    private int defaultLeftoverColor = AppResources.ColorIds.countDownDigitBackground;

    /**
     * 标题文字
     */
    private CharSequence titleText;
    private int titleColor;
    private float titleTextSize = 13;

    /**
     * 后缀文字
     */
    private CharSequence suffixText;
    private int suffixColor;
    private float suffixTextSize = 13;
    /**
     * seprator 时间数字中间的冒号
     */
    private int separatorTextColor;
    private float separatorTextSize;

    /**
     * When false, the ms style, the dot text and the tenth digit are never written; the dot and ms
     * views keep whatever the inflated layout gave them.
     */
    private boolean showMs;

    /**
     * 秒与毫秒之间的小数点
     */
    private String dotText = ".";
    /**
     * 时、分、秒之间的分隔符
     */
    private String colonText = ":";

    /**
     * 没有有效时间后显示的时间
     */
    private String placeholderText = "00";

    private TextView titleView;
    private TextView suffixView;

    private TextView hourView;
    private TextView minuteView;
    private TextView secondView;
    private TextView firstSeparatorView;
    private TextView secondSeparatorView;
    private TextView dotView;
    private TextView msView;
    private int defaultDigitColor = AppResources.ColorIds.countDownDigit;
    private float defaultDigitSize = 13;
    private float defaultDigitMargin = 0;
    private int defaultDigitBackground = AppResources.ColorIds.countDownDigitBackground;
    private int defaultSeparatorColor = AppResources.ColorIds.countDownDigit;
    private float defaultSeparatorSize = 13;
    private boolean defaultShowMs = true;
    private int defaultColonColor = AppResources.ColorIds.countDownDigit;
    private float defaultColonSize = 13;
    private int defaultMsColor = AppResources.ColorIds.countDownDigit;
    private float defaultMsSize = 13;
    private float defaultTitleSize = 13;
    private float defaultSuffixSize = 13;
    private int defaultTitleColor = AppResources.ColorIds.countDownLabel;
    private int defaultSuffixColor = AppResources.ColorIds.countDownLabel;
    /**
     * 数字宽度
     */
    private float digitWidth;

    /**
     * Makes setDigitText write all three fields on the first refresh even when a value equals the
     * zero-initialised last value; it is cleared after that and never set again.
     */
    private boolean firstUpdate = true;

    /**
     * 定时器
     */
    private CountDownTicker ticker;

    private Builder builder;


    /**
     * 小数的缩放
     */
    private float msScale = 0.67f;


    /**
     * May be null; ticks and finish then only update the digits.
     */
    private CountDownListener listener;
    /**
     * 定时器基础时间
     */
    private long baseTime;
    /**
     * 小时，分钟，秒钟，十分之一秒
     */
    private long hours, minutes, seconds, deciseconds;
    /**
     * Values from the previous tick, compared in setDigitText so a field is rewritten only when
     * its value changes.
     */
    private long lastHours, lastMinutes, lastSeconds;

    public CustomCountDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs);
    }

    /**
     * Order matters: views must be bound before styles are applied to them, and readAttributes
     * fills showMs and the sizes that applyDigitStyles reads.
     */
    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(AppResources.LayoutIds.customCountDownView, this, true);
        bindViews(this);
        //解析自定义的属性
        readAttributes(context, attrs);
        applyDigitStyles();
        initTicker();

        measureDigitWidth();
        // Each field is fixed to two of the widest digits, rounded up, so the row does not shift
        // as digits change; applyMsStyle may also set their layout width.
        hourView.setWidth((int) Math.ceil(digitWidth * 2));
        minuteView.setWidth((int) Math.ceil(digitWidth * 2));
        secondView.setWidth((int) Math.ceil(digitWidth * 2));

        builder = new Builder(this);
    }

    /**
     * Measures the digits 0 through 8 with a 13dip paint and keeps the widest result; the early
     * return means it measures only while digitWidth is still zero.
     */
    private void measureDigitWidth() {
        if (digitWidth > 0) {
            return;
        }
        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        float width;
        for (int i = 0; i < 9; i++) {
            width = textView.getPaint().measureText(String.valueOf(i));
            if (this.digitWidth < width) {
                this.digitWidth = width;
            }
        }
    }

    /**
     * The callback runs wherever the ticker calls it: from dispatchTick in the posted runnable, or
     * on the caller's thread when isExpired finds the target already passed.
     */
    private void initTicker() {
        ticker = new CountDownTicker(true);
        ticker.setCallback(new CountDownCallback() {
            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onFinish();
                }
                resetToPlaceholder();
            }

            @Override
            public void onTick(long nextTarget, long serverTime) {
                if (listener != null) {
                    listener.onTick(nextTarget, serverTime);
                }
                // nextTarget was converted to milliseconds by TickHandler.setTarget, so the
                // difference is passed on as the remaining milliseconds.
                updateCountdown(nextTarget - serverTime);
            }
        });
    }


    /**
     * Cancelling sets the ticker's finished flag and drops the queued tick, so a runnable already
     * posted is ignored by dispatchTick.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    /**
     * Resumes with the stored target. Before start() has run, the interval is still 0, so
     * ticker.start returns without scheduling. If the target has passed, isExpired fires onFinish
     * and the placeholders are shown.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ticker.start(baseTime);
    }

    /**
     * Stops the ticker first so no later tick overwrites the placeholders; the tenth digit is
     * reset only when it is shown.
     */
    private void resetToPlaceholder() {
        stop();
        hourView.setText(placeholderText);
        minuteView.setText(placeholderText);
        secondView.setText(placeholderText);
        if (showMs) {
            msView.setText("0");
        }
    }

    /**
     * Runs from the constructor and again on every start() call.
     */
    private void applyDigitStyles() {
        applyDigitStyle(hourView);
        applyDigitStyle(minuteView);
        applyDigitStyle(secondView);

        applySeparatorStyle(firstSeparatorView);
        applySeparatorStyle(secondSeparatorView);

        if (showMs) {
            applyMsStyle();
        }
    }

    public void stop() {
        ticker.cancel();
    }

    /**
     * Null checks let the method run even when findViewById found no such child in the inflated
     * layout.
     */
    private void applySeparatorStyle(TextView separatorView) {
        if (separatorView != null) {
            separatorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, separatorTextSize);
            separatorView.setTextColor(separatorTextColor);
        }
    }

    /**
     * The dot uses colonTextColor and colonTextSize, which readAttributes fills from the separator
     * attributes with the colon defaults.
     */
    private void applyMsStyle() {
        dotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, colonTextSize);
        dotView.setTextColor(colonTextColor);
        msView.setTextColor(msTextColor);
        msView.setTextSize(TypedValue.COMPLEX_UNIT_PX, msTextSize);

        //特定 ROM 上按比例调整数字宽度
        if (RomOsUtil.isVivo()) {
            // On the ROM detected by RomOsUtil, widths come from text size instead of measured
            // glyphs. Each digit field gets digitTextSize × 0.67 × 2 px, so 39 px text gives (int)
            // 52.26 = 52 px; the ms view gets msTextSize × 0.67, so 39 px gives 26 px.
            msScale = 0.67f;
            setScaledWidth(msScale, hourView);
            setScaledWidth(msScale, minuteView);
            setScaledWidth(msScale, secondView);
            if (showMs) {
                ViewGroup.LayoutParams layoutParams = msView.getLayoutParams();
                layoutParams.width = (int) (msTextSize * msScale);
                msView.setLayoutParams(layoutParams);
            }

        }
    }

    /**
     * The parameter shadows the field; the width covers two digits and is truncated to whole
     * pixels.
     */
    private void setScaledWidth(float msScale, TextView digitView) {
        ViewGroup.LayoutParams layoutParams = digitView.getLayoutParams();
        layoutParams.width = (int) (digitTextSize * msScale * 2);
        digitView.setLayoutParams(layoutParams);
    }

    private void applyDigitStyle(TextView digitView) {
        if (digitView != null) {
            digitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitTextSize);
            digitView.setTextColor(digitTextColor);
            digitView.setBackgroundResource(digitBackground);
            // The seconds field ends the row, so only hours and minutes get the right-hand gap.
            if (digitView != secondView) {
                setMargins(digitView, 0, 0, (int) digitMargin, 0);
            }
        }
    }

    private void setMargins(View view, int left, int top, int right, int bottom) {
        // The margin is applied only when the parent gave MarginLayoutParams; otherwise no margin
        // is set.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
        }
    }

    /**
     * All sizes end up in pixels: getDimension resolves XML dimensions and the fallbacks are
     * converted from dp with ScreenUtil, matching the COMPLEX_UNIT_PX used when they are applied.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, AppResources.StyleableIds.CustomCountDownView);
        this.digitTextColor = ta.getColor(AppResources.StyleableIds.CustomCountDownView_digitTextColor, getResources().getColor(defaultDigitColor));
        this.digitTextSize = ta.getDimension(AppResources.StyleableIds.CustomCountDownView_digitTextSize, ScreenUtil.dpToPx(defaultDigitSize));
        this.digitMargin = ta.getDimension(AppResources.StyleableIds.CustomCountDownView_digitMargin, defaultDigitMargin);
        this.digitBackground = ta.getResourceId(AppResources.StyleableIds.CustomCountDownView_digitBackground, defaultDigitBackground);

        this.separatorTextColor = ta.getColor(AppResources.StyleableIds.CustomCountDownView_separatorTextColor, getResources().getColor(defaultSeparatorColor));
        this.separatorTextSize = ta.getDimension(AppResources.StyleableIds.CustomCountDownView_separatorTextSize, ScreenUtil.dpToPx(defaultSeparatorSize));
        // The text is replaced only when the attribute is present, so ":" stays otherwise.
        if (ta.hasValue(AppResources.StyleableIds.CustomCountDownView_separatorText)) {
            this.colonText = ta.getString(AppResources.StyleableIds.CustomCountDownView_separatorText);
        }

        this.showMs = ta.getBoolean(AppResources.StyleableIds.CustomCountDownView_showMs, defaultShowMs);
        // These values are read only when showMs is on; otherwise they stay 0, and nothing reads
        // them because applyMsStyle is skipped.
        if (this.showMs) {
            this.colonTextColor = ta.getColor(AppResources.StyleableIds.CustomCountDownView_separatorTextColor, getResources().getColor(defaultColonColor));
            this.colonTextSize = ta.getDimension(AppResources.StyleableIds.CustomCountDownView_separatorTextSize, ScreenUtil.dpToPx(defaultColonSize));
            this.msTextColor = ta.getColor(AppResources.StyleableIds.CustomCountDownView_msTextColor, getResources().getColor(defaultMsColor));
            this.msTextSize = ta.getDimension(AppResources.StyleableIds.CustomCountDownView_msTextSize, ScreenUtil.dpToPx(defaultMsSize));
            if (ta.hasValue(AppResources.StyleableIds.CustomCountDownView_dotText)) {
                this.dotText = ta.getString(AppResources.StyleableIds.CustomCountDownView_dotText);
            }
        }


        if (ta.hasValue(AppResources.StyleableIds.CustomCountDownView_titleText)) {
            this.titleText = ta.getString(AppResources.StyleableIds.CustomCountDownView_titleText);
        }
        if (ta.hasValue(AppResources.StyleableIds.CustomCountDownView_suffixText)) {
            this.suffixText = ta.getString(AppResources.StyleableIds.CustomCountDownView_suffixText);
        }
        this.titleTextSize = ta.getDimension(AppResources.StyleableIds.CustomCountDownView_titleTextSize, ScreenUtil.dpToPx(defaultTitleSize));
        this.suffixTextSize = ta.getDimension(AppResources.StyleableIds.CustomCountDownView_suffixTextSize, ScreenUtil.dpToPx(defaultSuffixSize));
        this.titleColor = ta.getColor(AppResources.StyleableIds.CustomCountDownView_titleColor, getResources().getColor(defaultTitleColor));
        this.suffixColor = ta.getColor(AppResources.StyleableIds.CustomCountDownView_suffixColor, getResources().getColor(defaultSuffixColor));

        // The TypedArray goes back to the framework here and must not be read afterwards.
        ta.recycle();

    }

    private void bindViews(View retView) {
        titleView = retView.findViewById(AppResources.IdRes.countDownTitle);
        hourView = retView.findViewById(AppResources.IdRes.countDownHour);
        firstSeparatorView = retView.findViewById(AppResources.IdRes.countDownFirstSeparator);
        minuteView = retView.findViewById(AppResources.IdRes.countDownMinute);
        secondSeparatorView = retView.findViewById(AppResources.IdRes.countDownSecondSeparator);
        secondView = retView.findViewById(AppResources.IdRes.countDownSecond);
        dotView = retView.findViewById(AppResources.IdRes.countDownDot);
        msView = retView.findViewById(AppResources.IdRes.countDownMs);
        suffixView = retView.findViewById(AppResources.IdRes.countDownSuffix);
    }


    /**
     * 开始
     *
     * @param timeStamp         时间戳
     * @param interval          间隔时间，ms
     * @param listener          结束监听
     */
    public void start(long timeStamp, long interval, CountDownListener listener) {
        // Each call replaces the listener and base time and restyles. If a tick is already queued,
        // startWithInterval returns early, so the running countdown keeps its old target and
        // interval.
        this.listener = listener;
        this.baseTime = timeStamp;
        refreshTexts();
        this.applyDigitStyles();
        this.ticker.startWithInterval(timeStamp, interval);
    }

    public Builder getBuilder() {
        return this.builder;
    }

    /**
     * A title or suffix with no attribute is null here, which TextView shows as empty text.
     */
    private void refreshTexts() {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        titleView.setTextColor(titleColor);
        titleView.setText(titleText);
        suffixView.setTextColor(suffixColor);
        suffixView.setTextSize(TypedValue.COMPLEX_UNIT_PX, suffixTextSize);
        suffixView.setText(this.suffixText);

        firstSeparatorView.setText(colonText);
        secondSeparatorView.setText(colonText);

        if (showMs) {
            dotView.setText(dotText);
        }


    }

    /**
     * Each unit is taken from what is left after subtracting the larger units in milliseconds, and
     * the last step divides the leftover by 100. With whole-unit conversions, 3,725,400 ms gives 1
     * h, 2 min, 5 s and a 400 ms leftover shown as 4.
     */
    private void updateCountdown(long remainingMillis) {
        // The previous values must be saved before recomputing, or setDigitText would compare each
        // value with itself.
        saveLastValues();
        //总时间
        this.hours = DateUtil.toHours(remainingMillis);
        this.minutes = DateUtil.toMinutes(remainingMillis - hours * 60 * 60 * 1000);
        this.seconds = DateUtil.toSeconds(remainingMillis - hours * 60 * 60 * 1000 - minutes * 60 * 1000);
        this.deciseconds = (remainingMillis - hours * 60 * 60 * 1000 - minutes * 60 * 1000 - seconds * 1000) / 100;

        refreshDigits();
    }

    /**
     * The tenth digit is written on every tick without padding; firstUpdate is cleared only after
     * all three fields were written once.
     */
    private void refreshDigits() {

        setDigitText(hourView, hours, lastHours);
        setDigitText(minuteView, minutes, lastMinutes);
        setDigitText(secondView, seconds, lastSeconds);


        if (showMs) {
            this.msView.setText(String.valueOf(deciseconds));
        }
        if (firstUpdate) {
            firstUpdate = false;
        }
    }

    /**
     * Negative values clamp to 0. Values under 10 get a leading zero (7 becomes "07"), and larger
     * ones print as they are, so 123 hours shows three digits.
     */
    private void setDigitText(TextView digitView, long value, long lastValue) {
        if (value < 0) {
            value = 0;
        }
        if (value != lastValue || firstUpdate) {
            if (value < 10) {
                digitView.setText("0" + value);
            } else {
                digitView.setText(String.valueOf(value));
            }

        }
    }

    private void saveLastValues() {
        this.lastHours = hours;
        this.lastMinutes = minutes;
        this.lastSeconds = seconds;
    }

    /**
     * 时间监听
     */
    public interface CountDownListener {
        /**
         * 结束
         */
        void onFinish();

        /**
         * 滴答
         */
        void onTick(long nextTarget, long serverTime);
    }

    /**
     * Holds the target and interval and keeps at most one pending message, checked with
     * hasMessages(0). Every instance shares one HandlerThread named by THREAD_NAME. The finished
     * flag is written by start, startWithInterval and cancel, and read by dispatchTick inside the
     * posted runnable.
     */
    static class CountDownTicker {
        /**
         * 常量
         */
        private static final String THREAD_NAME = "CountDownTextView";
        /**
         * 定时器监听
         */
        private CountDownCallback callback;
        /**
         * 不断刷新
         */
        private boolean repeating;
        /**
         * 结束标识
         */
        private boolean finished;
        /**
         * 间隔时间
         */
        private long interval = 0;
        /**
         * 目标服务器时间
         */
        private long targetTime = -1;
        /**
         * 处理器
         */
        private final TickHandler handler;
        /**
         * 定时器集合
         */
        private static final HashMap<String, HandlerThread> handlerThreads = new HashMap();

        /**
         * 获取或创建指定名称的 handler 线程
         */
        private static final HandlerThread obtainThread(String threadName) {
            // The lock makes lookup and creation atomic across threads. A thread that has died is
            // replaced by a newly started one under the same name.
            synchronized (handlerThreads) {
                HandlerThread handlerThread = handlerThreads.get(threadName);
                if (handlerThread == null || !handlerThread.isAlive()) {
                    handlerThread = new HandlerThread(threadName);
                    // The thread must be started here because HandlerThread.getLooper returns null
                    // for a thread that is not alive.
                    handlerThread.start();
                    handlerThreads.put(threadName, handlerThread);
                }
                return handlerThread;
            }
        }

        /**
         * 落下时钟
         *
         * @param nextTarget 下一个时间目标，时间到这个时间，倒计时就结束
         * @param serverTime 当前从服务器拿到的最新的时间
         */
        private void dispatchTick(long nextTarget, long serverTime) {
            //1.如果重复计数，且已结束，啥也不用干
            if (repeating && finished) {
                // After cancel, a tick posted before the queue was cleared arrives here and is
                // dropped; repeating is always true for the ticker the view builds.
                return;
            }

            // 2.如果目标小于当前服务器时间，则表明倒计时结束了
            if (nextTarget <= serverTime) {
                // Both values are in milliseconds. The finish path calls onFinish, then cancel, so
                // no further tick is scheduled.
                if (callback != null) {
                    callback.onFinish();
                }
                cancel();
            } else {
                // 3.否则开启下一个定时器延迟等待
                start(targetTime);
                if (callback != null) {
                    callback.onTick(nextTarget, serverTime);
                }
            }
        }

        /**
         * Schedules the next tick after interval ms. Repeats and re-attach use this path, and it
         * relies on startWithInterval having set the interval.
         */
        public void start(long targetTime) {
            if (targetTime == -1 || interval <= 0) {
                return;
            }
            if (handler.hasMessages(0)) {
                return;
            }
            // isExpired may call onFinish as a side effect when the target has passed, and then
            // nothing is scheduled.
            if (!isExpired(targetTime)) {
                finished = false;
                this.targetTime = targetTime;
                handler.setTarget(targetTime);
                handler.sendEmptyMessageDelayed(0, interval);
            }

        }

        /**
         * Unlike start, this stores the interval and posts the first tick with no delay.
         */
        public void startWithInterval(long targetTime, long interval) {
            //1. 无效参数
            if (targetTime == -1 || interval <= 0) {
                return;
            }

            //2.定时器已在运行
            if (handler.hasMessages(0)) {
                return;
            }

            //3.目标时间未过期时才开始计时
            if (!isExpired(targetTime)) {
                this.finished = false;
                this.targetTime = targetTime;
                this.interval = interval;
                handler.setTarget(targetTime);
                handler.sendEmptyMessage(0);
            }
        }

        public CountDownTicker(boolean repeating) {
            this.repeating = repeating;
            handler = new TickHandler(this);

        }

        /**
         * Targets in seconds are scaled to milliseconds before comparing, so 5,000 becomes
         * 5,000,000. A passed target fires onFinish here, on the caller's thread.
         */
        private boolean isExpired(long targetTime) {
            long nextTime = targetTime;
            if (!isMillis(targetTime)) {
                nextTime *= 1000L;
            }

            long serverTime = TimeUtil.getServerTime();
            if (nextTime <= serverTime) {
                if (callback != null) {
                    this.callback.onFinish();
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * finished is set even when nothing is queued, so runnables already posted are ignored;
         * start and startWithInterval clear it again.
         */
        public void cancel() {
            finished = true;
            if (handler.hasMessages(0)) {
                handler.removeMessages(0);
            }
        }

        void setCallback(CountDownCallback callback) {
            this.callback = callback;
        }

        /**
         * 按毫秒计超过一年则视为毫秒时间戳，否则为秒
         */
        static boolean isMillis(long timestamp) {
            // 31,536,000,000 is 365 days in milliseconds. A value at or above it, such as
            // 40,000,000,000, counts as milliseconds; a smaller one, such as 5,000, counts as
            // seconds.
            return timestamp / 31536000000L > 0L;
        }

        /**
         * Runs on the shared thread's looper. The weak reference lets a ticker be collected while
         * its messages still sit in the shared queue; handleMessage then does nothing.
         */
        static class TickHandler extends Handler {
            WeakReference<CountDownTicker> tickerRef;
            private long nextTarget;

            public TickHandler(CountDownTicker countDownTicker) {
                super(CountDownTicker.obtainThread(THREAD_NAME).getLooper());
                this.tickerRef = new WeakReference(countDownTicker);
            }

            /**
             * Stores the target in milliseconds; dispatchTick reads this value, not the ticker's
             * targetTime.
             */
            public void setTarget(long targetTime) {
                this.nextTarget = isMillis(targetTime) ? targetTime : targetTime * 1000L;
            }

            @Override
            public void handleMessage(Message msg) {
                CountDownTicker ticker = this.tickerRef.get();
                if (ticker != null) {
                    switch (msg.what) {
                        case 0:
                            // Server time is read on the background thread and captured, while
                            // nextTarget is read only when the posted runnable runs.
                            long serverTime = TimeUtil.getServerTime();
                            ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.HX, "CustomCountDownView#handleMessage", new Runnable() {
                                @Override
                                public void run() {
                                    if (TickHandler.this.tickerRef != null) {
                                        CountDownTicker countDownTicker = TickHandler.this.tickerRef.get();
                                        if (countDownTicker != null) {
                                            countDownTicker.dispatchTick(TickHandler.this.nextTarget, serverTime);
                                        }
                                    }
                                }
                            });
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Created once in initView and returned by getBuilder; it keeps a reference to its view.
     */
    public class Builder {
        private CustomCountDownView view;

        Builder(CustomCountDownView view) {
            this.view = view;
        }

    }
}
