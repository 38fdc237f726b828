package com.melnodex.tuanzhang.app_video.core;

import com.valdanor.pdd_av_foundation.services.o;

/**
 * Forwards each level one-to-one to the method of the same name on the app logger.
 */
public class LogBridge implements o {
    @Override
    public void a(String tag, String msg) {
        com.valdanor.a.d.b_2.a(tag, msg);
    }

    @Override
    public void b(String tag, String msg) {
        com.valdanor.a.d.b_2.b(tag, msg);
    }

    @Override
    public void c(String tag, String msg) {
        com.valdanor.a.d.b_2.c(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        com.valdanor.a.d.b_2.d(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        com.valdanor.a.d.b_2.e(tag, msg);
    }

    /**
     * The throwable overload goes to d and the varargs overload to e.
     */
    @Override
    public void a(String s, String s1, Throwable ex) {
        com.valdanor.a.d.b_2.d(s, s1,ex);
    }

    @Override
    public void a(String s, String s1, Object... args) {
        com.valdanor.a.d.b_2.e(s, s1, args);
    }
}
