/*
 * Glide app module whose applyOptions leaves the builder untouched, so Glide keeps its default
 * options.
 */
package com.melnodex.tuanzhang.share;

import android.content.Context;

public class CustomGlideModule extends com.bumptech.glide.module.AppGlideModule {

    @Override
    public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        // 不做自定义配置
    }
}
