package com.melnodex.tuanzhang.share;

import android.content.Context;

/**
 * Declares no fields or constructors, so only the implicit no-arg constructor exists.
 */
public class CustomGlideModule extends com.bumptech.glide.c.a_2 {

    @Override
    public void a(Context context, com.bumptech.glide.d_2 builder) {
        // 不做自定义配置
    }
}
