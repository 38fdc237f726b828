/*
 * Shows or hides a centred progress spinner inside a fragment's loading container, and always
 * applies the change on the main thread. The spinner is inflated on the first show request and
 * reused after that, so later calls only toggle its visibility.
 */
package com.melnodex.tuanzhang.webframe;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

public class LoadingBarHelper {
    public static void showLoading(final Fragment frag, final boolean loading) {
        // Posting to the main looper lets callers use this from any thread, and the fragment's
        // view is read when the task runs, not at call time.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> updateLoading(frag, loading));
    }

    private static void updateLoading(Fragment frag, boolean loading) {
        View root = frag.getView();
        if (root == null) {
            return;
        }
        FrameLayout loadingLayer = root.findViewById(R.id.loading_container);
        if (loadingLayer == null) {
            return;
        }
        ProgressBar progress = loadingLayer.findViewById(R.id.loading_progress);
        // A hide request never creates the spinner, so hiding before any show does nothing.
        if (loading && progress == null) {
            progress = (ProgressBar) LayoutInflater.from(frag.getContext()).inflate(
                    R.layout.loading_progress_bar,
                    loadingLayer,
                    false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            progress.setLayoutParams(lp);

            loadingLayer.addView(progress);
        }

        if (progress != null) {
            if (loading) {
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }
        }
    }
}
