/*
 * Implements ImageLoader with Glide. Each load first calls isContextAlive and does nothing if the
 * context is null or is a finishing or destroyed Activity. Placeholder and thumbnail loads resize
 * to a resize-by-resize square. Placeholder loads decode as a bitmap and centre-crop, while
 * thumbnail, full image and GIF loads fit-centre. loadThumbnail delegates to loadThumbnailWithType
 * at normal priority.
 */
package com.valdanor.merchant.image_select.loader.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.valdanor.merchant.image_select.loader.ImageLoader;

/**
 * 图片加载Glide实现
 */

public class GlideImageLoader implements ImageLoader {


    @Override
    public void loadPlaceholder(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        if (!isContextAlive(context)) {
            return;
        }
        // asBitmap decodes even a GIF as a still first frame. centerCrop fills the square and may
        // cut off the edges.
        Glide
                .with(context)
                .asBitmap()
                .load(uri)
                .apply(new RequestOptions()
                        .override(resize, resize)
                        .placeholder(placeholder)
                        .centerCrop())
                .into(imageView);
    }

    @Override
    public void loadThumbnail(Context context, int resize, int placeholder, ImageView imageView, Uri uri) {

        // Priority is fixed at NORMAL. Callers that need another priority call
        // loadThumbnailWithType directly.
        loadThumbnailWithType(context, resize, placeholder, imageView, uri, Priority.NORMAL);
    }

    @Override
    public void loadImage(Context context, ImageView imageView, Uri uri, Priority priority) {
        if (!isContextAlive(context)) {
            return;
        }
        // No override is set, so Glide sizes the request to the target view.
        Glide
                .with(context)
                .load(uri)
                .apply(new RequestOptions()
                        .priority(priority)
                        .fitCenter()
                )
                .into(imageView);
    }

    /**
     * Same as loadThumbnail but with a priority the caller chooses. The int placeholder shows
     * until the load finishes.
     */
    public void loadThumbnailWithType(Context context, int resize, int placeholder, ImageView imageView, Uri uri, Priority priority) {
        if (!isContextAlive(context)) {
            return;
        }
        Glide
                .with(context)
                .load(uri)
                .apply(new RequestOptions()
                        .override(resize, resize)
                        .placeholder(placeholder)
                        .priority(priority)
                        .fitCenter()
                )
                .into(imageView);
    }

    @Override
    public void loadGif(Context context, ImageView imageView, Uri uri, Priority priority) {
        if (!isContextAlive(context)) {
            return;
        }
        // asGif requests an animated drawable, so the GIF plays instead of showing a single frame.
        Glide.with(context)
                .asGif()
                .load(uri)
                .apply(new RequestOptions()
                        .priority(priority)
                        .fitCenter()
                )
                .into(imageView);
    }

    /**
     * Returns false for a null context or for an Activity that is finishing or destroyed, since
     * Glide.with rejects a destroyed Activity. Any other context, such as an application context,
     * passes.
     */
    public static boolean isContextAlive(Context context) {
        boolean needLoad = true;
        if (context == null) {
            needLoad = false;
        }else if (
                context instanceof Activity
                        && (((Activity) context).isFinishing()
                        || ((Activity) context).isDestroyed())) {
            needLoad = false;
        }
        return needLoad;
    }

    @Override
    public void clearMemory(Context context) {
        // Unlike the load methods, this does not check the context first. Glide expects this call
        // on the main thread.
        Glide.get(context).clearMemory();
    }
}
