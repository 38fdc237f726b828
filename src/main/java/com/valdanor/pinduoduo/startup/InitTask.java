/*
 * Startup work that InitManager.install runs, after which InitManager answers isReady from it.
 */
package com.valdanor.pinduoduo.startup;

import android.content.Context;

/**
 * 初始化任务接口
 *
 */
public interface InitTask {

    void init(Context context);

    boolean isReady();
}
