package com.melnodex.tuanzhang.app_video.core;

import android.content.Context;
import android.os.Debug;

import com.melnodex.tuanzhang.app.AppInfo;
import com.melnodex.tuanzhang.app.PddApp;
import com.valdanor.pdd_av_foundation.services.h;

/**
 * Environment hooks for the player SDK. Only a() and f() return real data; the other getters
 * return null, false or 0 whatever key or default is given, and the setters store nothing.
 */
public class EnvironmentBridge implements h {

    @Override
    public Context a() {
        // The context comes from the app-wide holder, not from a caller.
        return com.valdanor.pinduoduo.m.b.a_2.a();
    }

    @Override
    public void a(String key, String flag, boolean value) {

    }

    @Override
    public void a(String key, String value) {

    }

    @Override
    public String b(String key, String defaultValue) {
        return null;
    }

    @Override
    public void a(String key, String tag, String value) {

    }

    @Override
    public boolean b(String key, String flag, boolean defaultValue) {
        return false;
    }

    @Override
    public boolean a(String key, boolean defaultValue) {
        return false;
    }

    @Override
    public String b(String key, String tag, String defaultValue) {
        return null;
    }

    @Override
    public void b() {

    }

    @Override
    public Debug.MemoryInfo h() {
        return null;
    }

    @Override
    public int g() {
        return 0;
    }

    @Override
    public h.a_2 a(String s, boolean b, boolean b1, long l, int i, boolean b2) {
        return null;
    }

    @Override
    public String a(Context context, String s) {
        return null;
    }

    @Override
    public String f() {
        // Reports the info string held by the AppInfo singleton.
        return PddApp.getInstance().getUserInfo();
    }

    @Override
    public String c() {
        return null;
    }

    @Override
    public String a(String s) {
        return null;
    }

    @Override
    public long a(int i) {
        return 0;
    }

    @Override
    public boolean d() {
        return false;
    }

    @Override
    public boolean e() {
        return false;
    }
}
