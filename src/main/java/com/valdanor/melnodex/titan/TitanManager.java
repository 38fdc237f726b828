/*
 * A lazily created singleton that connects app events to Titan. The first getInstance call builds
 * it, and its constructor registers one PushLogHandler for push types 6 and 25. It also adds a
 * login-status listener that calls Titan.onAppInfoChange and a foreground listener that forwards
 * each change to Titan.onForeground.
 */
package com.valdanor.melnodex.titan;

import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.login.LoginServiceHelper;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.logger.Logger2;

public final class TitanManager {
    private static volatile TitanManager instance;

    private PushLogHandler pushLogHandler;

    private TitanManager() {
        init();
    }

    /**
     * Double-checked locking on a volatile field ensures that the constructor, and with it every
     * registration, runs at most once.
     */
    public static TitanManager getInstance() {
        if (instance == null) {
            synchronized (TitanManager.class) {
                if (instance == null) {
                    instance = new TitanManager();
                }
            }
        }
        return instance;
    }

    private void init() {
        Logger2.info("PushEnvManager", "init");
        registerPushHandlers();
        registerAppInfoCallback();
        registerForegroundCallback();
    }

    private void registerPushHandlers() {
        pushLogHandler = new PushLogHandler();
        // One handler serves both types, so they share its timestamp set; a timestamp seen under
        // type 6 and then under type 25 leads to only one upload.
        Titan.registerTitanPushHandler(6, pushLogHandler);
        Titan.registerTitanPushHandler(25, pushLogHandler);
    }

    private void registerAppInfoCallback() {
        LoginServiceHelper.addLoginStatusListener(this::onAppInfoChanged);
    }

    /**
     * The login flag is ignored; any login status change makes Titan read app info again from
     * TitanAppDelegate.
     */
    private void onAppInfoChanged(boolean ignored) {
        notifyAppInfoChange();
    }

    private void registerForegroundCallback() {
        PddApp.getInstance().addForegroundListener(this::setForeground);
    }

    private void notifyAppInfoChange() {
        Titan.onAppInfoChange();
    }

    /**
     * Synchronized so that foreground changes reach Titan one at a time and in the order the calls
     * take the lock.
     */
    private synchronized void setForeground(boolean isForeground) {
        Logger2.info("PushEnvManager", "setForeground isForeground: " + isForeground);
        Titan.onForeground(isForeground);
    }
}
