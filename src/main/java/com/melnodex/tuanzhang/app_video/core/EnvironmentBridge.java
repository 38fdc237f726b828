/*
 * Supplies the player SDK's common-service hooks from the host app: the context comes from BaseKit
 * and the name from the app singleton's user info. Everything else is inert. Storage, flag,
 * memory, stream, path, URL and statistic lookups made through this class get the Java default for
 * their return type. Values handed to the put methods are dropped, so a later get never sees them.
 */
package com.melnodex.tuanzhang.app_video.core;

import android.content.Context;
import android.os.Debug;

import com.melnodex.tuanzhang.app.AppInfo;
import com.melnodex.tuanzhang.app.PddApp;
import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.pdd_av_foundation.services.AVCommonService;

/**
 * Environment hooks for the player SDK. Only getContext() and getName() return real data; the other getters
 * return null, false or 0 whatever key or default is given, and the setters store nothing.
 */
public class EnvironmentBridge implements AVCommonService {

    @Override
    public Context getContext() {
        // The context comes from BaseKit, not from a view or Activity, so this bridge needs no
        // constructor argument.
        return BaseKit.getContext();
    }

    @Override
    public void putFlag(String key, String flag, boolean value) {

    }

    @Override
    public void putString(String key, String value) {

    }

    @Override
    public String getString(String key, String defaultValue) {
        return null;
    }

    @Override
    public void putTagged(String key, String value, String tag) {

    }

    @Override
    public boolean isFlagSet(String key, String flag, boolean defaultValue) {
        return false;
    }

    @Override
    public boolean getFlag(String key, boolean defaultValue) {
        return false;
    }

    @Override
    public String getStringWithDefault(String key, String tag, String defaultValue) {
        return null;
    }

    /**
     * The put methods keep nothing, so flush has nothing to write out.
     */
    @Override
    public void flush() {

    }

    @Override
    public Debug.MemoryInfo getMemoryInfo() {
        return null;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public AVCommonService.ListBoolPairs openStream(String s, boolean b, boolean b1, long l, int i, boolean b2) {
        return null;
    }

    @Override
    public String resolvePath(Context context, String s) {
        return null;
    }

    @Override
    public String getName() {
        // Reads the user info again on each call, so a change in the app's user info is seen on
        // the next request.
        return PddApp.getInstance().getUserInfo();
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public String normalizeUrl(String s) {
        return null;
    }

    @Override
    public long getStatValue(int i) {
        return 0;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
