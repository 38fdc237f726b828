package com.melnodex.tuanzhang.app_video.core;

import com.valdanor.pdd_av_foundation.services.l;

public class ExpConfigBridge implements l {


    /**
     * b reads a remote configuration value and a reads an experiment value; both pass defaultv
     * through unchanged.
     */
    @Override
    public String b(String key, String defaultv) {
        return com.valdanor.a.b.c_2.a().getConfiguration(key,defaultv);
    }

    @Override
    public String a(String key, String defaultv) {
        return com.valdanor.a.a.a_2.a().getExpValue(key,defaultv);
    }

    @Override
    public boolean a(String key, l.a_2 expListener) {
        // Listener registration keeps the interface's default behaviour.
        return l.super.a(key,expListener);
    }

    @Override
    public boolean a(String key, boolean b, l.a_2 expListener) {
        return l.super.a(key,b,expListener);
    }

}
