/*
 * Template for a full-size loading overlay: a subclass supplies a layout resource and finds the
 * image and text views in it. init inflates that layout and adds it to a container, showLoading
 * makes it visible and spins the image, and hideLoading stops the spin and hides it. Before init
 * has inflated the view, show and hide do nothing.
 */
package com.melnodex.tuanzhang.base_widget.loading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnodex.tuanzhang.base_widget.AppResources;

public abstract class BaseLoading {
    protected View loadingView;
    protected TextView textView;
    protected ViewGroup rootView;
    protected ImageView imageView;

    protected abstract int getLoadingLayoutRes();

    protected abstract ImageView findImageView(View view);

    protected abstract TextView findTextView(View view);

    /**
     * Inflating with attachToRoot false and then adding by hand gives the overlay MATCH_PARENT
     * FrameLayout params. Any exception is printed and swallowed, so only the fields assigned
     * before it stay set.
     */
    public void init(ViewGroup rootView, String str) {
        try {
            this.rootView = rootView;
            loadingView = LayoutInflater.from(rootView.getContext()).inflate(getLoadingLayoutRes(), rootView, false);
            imageView = findImageView(loadingView);
            textView = findTextView(loadingView);
            setText(str);
            rootView.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoading() {
        if (loadingView == null) return;
        loadingView.setVisibility(View.VISIBLE);
        // Reuses an animation already attached to the image, and otherwise loads the shared rotate
        // animation. Nothing starts when the subclass returns no image view.
        Animation animation = imageView != null ? imageView.getAnimation() : null;
        if (animation == null) {
            Context context = loadingView.getContext();
            if (context != null) {
                animation = AnimationUtils.loadAnimation(context, AppResources.AnimRes.loadingRotate);
            }
        }
        if (animation != null && imageView != null) {
            imageView.startAnimation(animation);
        }
    }

    public void hideLoading() {
        if (rootView == null) return;
        // Returns early when the overlay is already hidden, so a repeated hide does no work. The
        // view stays in the container as GONE and is not removed.
        if (loadingView == null || loadingView.getVisibility() != View.VISIBLE) return;
        if (imageView != null) {
            Animation animation = imageView.getAnimation();
            if (animation != null) {
                animation.cancel();
            }
        }
        loadingView.setVisibility(View.GONE);
    }

    protected void setText(String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }
}
