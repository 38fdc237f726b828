/*
 * Holds at most one loading overlay at a time. showClickable checks the container, builds the
 * chosen style's BaseLoading and shows it. hide hides the overlay and clears the reference, so the
 * next show builds a new one.
 */
package com.melnodex.tuanzhang.base_widget.loading;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Loading显示容器
 */
public class LoadingViewHolder {

    private BaseLoading loading;

    public LoadingViewHolder() {

    }

    public void show(View view, String text, LoadingType type) {
        showClickable(view, text, type, false);
    }

    /**
     * show loading view
     *
     * @param view        Loading显示容器
     * @param text        文字内容
     * @param type        Loading样式Type
     * @param interceptor loading 点击事件拦截(不上传到其他页面)
     */
    public void showClickable(View view, String text, LoadingType type, boolean interceptor) {
        // While an overlay is held, further show calls are ignored, and the first overlay keeps
        // its text and style until hide.
        if (loading != null) {
            return;
        }
        if (type == null) {
            type = LoadingType.TRANSPARENT;
        }

        if (view == null || view.getContext() == null) return;
        // Only FrameLayout, RelativeLayout and ConstraintLayout containers pass this check.
        // ScrollView extends FrameLayout, so it gets through here and is rejected by the next
        // check.
        if (!(view instanceof FrameLayout)
                && !(view instanceof RelativeLayout)
                && !(view instanceof ConstraintLayout)) {
            Log.e("LoadingViewHolder", "container view should be FrameLayout");
            return;
        }
        if (view instanceof ScrollView) {
            Log.e("LoadingViewHolder", "container view should not be ScrollView");
            return;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        loading = create(type.loadingClass, viewGroup, text);
        // 点击事件拦截,避免点击底下的空间
        if (interceptor) {
            // A clickable full-size overlay consumes touches, so views beneath it get no clicks
            // while it shows.
            loading.loadingView.setClickable(true);
        }
        loading.showLoading();
    }

    public void hide() {
        if (loading == null) return;
        loading.hideLoading();
        loading = null;
    }

    private BaseLoading create(Class<? extends BaseLoading> loadingClass, ViewGroup viewGroup, String text) {
        BaseLoading loading;
        // newInstance needs an accessible no-argument constructor. Any reflection failure falls
        // back to DefaultLoading.
        try {
            loading = loadingClass.newInstance();
        } catch (Exception e) {
            loading = new DefaultLoading();
        }
        loading.init(viewGroup, text);
        return loading;
    }
}
