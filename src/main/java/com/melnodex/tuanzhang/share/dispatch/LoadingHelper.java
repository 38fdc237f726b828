/*
 * Shows a centered progress bar in a fragment's loading container while starts outnumber stops.
 * toggleLoading posts each request to the main thread, and updateLoading changes the shared static
 * count and then shows or hides the bar, inflating it into the container the first time. The count
 * is one static value for the whole process, so starts from one fragment keep the bar visible in
 * another until the stops balance them.
 */
package com.melnodex.tuanzhang.share.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.melnodex.tuanzhang.share.R2;

public class LoadingHelper {

  public static int loadingCount = 0;

  /**
   * Posting to the main looper lets background threads call this, since views must be changed on
   * the main thread; the update runs later, not before this method returns.
   */
  public static void toggleLoading(final Fragment fragment, final boolean isStart) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        updateLoading(fragment, isStart);
      }
    });
  }

  private static void updateLoading(Fragment fragment, boolean isStart) {
    View view = fragment.getView();
    // Counted even when the view or the container is gone, so a stop after the screen closed
    // still brings the count down.
    LoadingHelper.loadingCount += isStart ? 1 : -1;

    // Extra stops clamp at zero, so the next start shows the bar again instead of being absorbed
    // by a negative count.
    if (LoadingHelper.loadingCount < 0) {
      LoadingHelper.loadingCount = 0;
    }

    if (view != null) {
      FrameLayout frameLayout = view.findViewById(R2.id.loading_container);

      if (frameLayout != null) {
        ProgressBar progressBar = frameLayout.findViewById(R2.id.loading_progress_bar);

        // 容器里还没有进度条时，创建一个居中的进度条加入容器
        if (progressBar == null) {
          LayoutInflater inflater = LayoutInflater.from(fragment.getContext());
          progressBar = (ProgressBar) inflater.inflate(R2.layout.view_loading_progress, frameLayout, false);
          FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
          params.gravity = Gravity.CENTER;
          progressBar.setLayoutParams(params);
          frameLayout.addView(progressBar);
        }

        // Visibility follows the global count, not this fragment's own calls: two starts and one
        // stop leave the bar visible.
        if (LoadingHelper.loadingCount == 0) {
          progressBar.setVisibility(View.GONE);
        } else {
          progressBar.setVisibility(View.VISIBLE);
        }
      }
    }
  }
}
