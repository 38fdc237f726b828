/*
 * Singleton whose first init call makes RemoteConfigProxy the delegate for both AbTestManager and
 * ConfigManager; later calls do nothing.
 */
package com.valdanor.melnodex;

import android.app.Application;

import com.valdanor.core.ab.AbTestManager;
import com.valdanor.config.ConfigManager;
import com.valdanor.melnodex.remote_config.RemoteConfigProxy;

/**
 * 封装组件初始化
 */

public class AppBootstrap {

    private boolean initialized = false;

    private static final AppBootstrap instance = new AppBootstrap();

    private AppBootstrap() {}

    public static AppBootstrap getInstance() {
        return instance;
    }

    public void init(Application application) {
        // The application argument is not read; only the flag decides whether delegates are set.
        if (!initialized) {
            initialized = true;

            // 初始化配置框架
            AbTestManager.setDelegateClass(RemoteConfigProxy.class);
            ConfigManager.getInstance().setDelegateClass(RemoteConfigProxy.class);
        }
    }

}
