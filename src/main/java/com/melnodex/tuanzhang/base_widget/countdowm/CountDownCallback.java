package com.melnodex.tuanzhang.base_widget.countdowm;

/**
 * Both callbacks have empty defaults, so subclasses override only the events they need.
 */
public abstract class CountDownCallback {


    public CountDownCallback() {
    }

    /**
     * 倒计时结束
     */
    public void onFinish() {
    }

    /**
     * 倒计时进行中
     * Callback fired on regular time interval.
     *
     * @param nextTargetTime 当前定时目标
     * @param serverTime     当前服务器时间
     */
    public void onTick(long nextTargetTime, long serverTime) {
    }
}
