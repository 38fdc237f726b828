/*
 * Contract for loading picker images into an ImageView. It covers placeholder and thumbnail loads
 * at a requested size, full images and GIFs at a given Glide Priority, and clearing the memory
 * cache.
 */
package com.valdanor.merchant.image_select.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Priority;

import java.io.Serializable;

/**
 * 图片加载库定义
 */

public interface ImageLoader extends Serializable {

    void loadPlaceholder(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);

    /**
     * Unlike loadPlaceholder, this takes the placeholder as an int. The Glide implementation
     * passes it on as a resource id.
     */
    void loadThumbnail(Context context, int resize, int placeholder, ImageView imageView, Uri uri);

    void loadImage(Context context, ImageView imageView, Uri uri, Priority priority);

    void loadGif(Context context, ImageView imageView, Uri uri, Priority priority);

    void clearMemory(Context context);
}
