/*
 * Media loading style: it uses the mediaLoading layout and finds its spinner by the shared
 * loadingImage id. It has no text view, so any loading text is ignored.
 */
package com.melnodex.tuanzhang.base_widget.loading;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnodex.tuanzhang.base_widget.AppResources;

public class MediaLoading extends BaseLoading {

    @Override
    protected int getLoadingLayoutRes() {
        return AppResources.LayoutIds.mediaLoading;
    }

    @Override
    protected ImageView findImageView(View view) {
        return view.findViewById(AppResources.IdRes.loadingImage);
    }

    @Override
    protected TextView findTextView(View view) {
        return null;
    }
}
