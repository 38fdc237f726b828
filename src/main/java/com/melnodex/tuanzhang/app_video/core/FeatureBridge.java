package com.melnodex.tuanzhang.app_video.core;

import com.melnodex.tuanzhang.base.lifecycle.AppLifecycleManager;
import com.valdanor.pdd_av_foundation.services.k;

public class FeatureBridge implements k {


    @Override
    public k.a_2 c() {
        // Returns a new instance on every call, so callers never share one.
        return new k.a_2();
    }

    @Override
    public k.d_2 d() {
        return null;
    }

    @Override
    public boolean a() {
        return com.valdanor.pinduoduo.m.c.b_2.a();
    }

    @Override
    public boolean b() {
        // True while the app lifecycle manager reports the app in the background.
        return AppLifecycleManager.getSharedInstance().isBackground();
    }

}
