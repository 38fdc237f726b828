/*
 * Base class for a media-control overlay drawn over a video player. attachView has the subclass
 * build controllerView and progressBar in initView, then adds the view along the bottom of the
 * given parent. onShow makes the view visible and starts a self-rescheduling progress refresh, and
 * onHide stops it again. release detaches and drops the view, so the next attachView builds a new
 * one. A PlayerControl must be bound through bindControl before updateProgress has any effect;
 * until then it returns without reading anything.
 */
package com.melnodex.tuanzhang.app_video.controller;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.melnodex.tuanzhang.app_video.control.PlayerControl;
import com.melnodex.tuanzhang.app_video.control.PlayerViewCallback;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.Formatter;
import java.util.Locale;

/**
 * {@link PlayerViewCallback} 实现的抽象父类
 */
public abstract class AbstractMediaController implements PlayerViewCallback {

    Context context;
    View controllerView;
    SeekBar progressBar;
    PlayerControl player;
    /**
     * One buffer shared by formatter and every formatTime call, so formatTime clears it before
     * each use.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;
    private boolean showing = false;


    /**
     * While the view exists and is showing, each run refreshes the progress and posts itself again
     * 100 ms later, about ten refreshes a second. The check at the top ends the chain once onHide
     * or release clears showing or the view.
     */
    final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (controllerView == null || !showing) {
                return;
            }
            updateProgress();
            ThreadPoolManager.getInstance().postMainHandlerTaskDelayed(ThreadBiz.HX, "AbstractMediaController#progressRunnable", progressUpdater, 100L);
        }
    };


    AbstractMediaController(Context context) {
        this.context = context;
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    /**
     * 初始化MediaController视图
     *
     * @param context 上下文。context
     */

    abstract void initView(Context context);

    @Override
    public void attachView(View viewGroup) {
        // A null parent is ignored. A view already attached to this same parent is not built
        // again, which avoids adding a second copy.
        if (viewGroup == null) {
            return;
        }
        if (controllerView != null && viewGroup == controllerView.getParent()) {
            return;
        }

        initView(context);
        // A FrameLayout gets bottom gravity and a RelativeLayout gets bottom alignment. Any other
        // ViewGroup gets only full width. A parent that is not a ViewGroup receives nothing,
        // although initView has still run.
        if (viewGroup instanceof FrameLayout) {
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.BOTTOM;
            ((FrameLayout) viewGroup).addView(controllerView, frameParams);

        } else if (viewGroup instanceof RelativeLayout) {
            RelativeLayout.LayoutParams tableParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tableParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((RelativeLayout) viewGroup).addView(controllerView, tableParams);

        } else if (viewGroup instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) viewGroup;
            ViewGroup.LayoutParams tableParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parentView.addView(controllerView, tableParams);
        }
    }

    /**
     * The seek bar and the controller view are enabled only in full screen.
     */
    @Override
    public void setFullScreen(boolean isFull) {
        if (progressBar != null) {
            progressBar.setEnabled(isFull);
        }
        if (controllerView != null) {
            controllerView.setEnabled(isFull);
        }
    }

    /**
     * 将控制器绑定播放器控制器，以便进行播控。
     */
    @Override
    public void bindControl(PlayerControl aControl) {
        player = aControl;
    }

    /**
     * Repeated calls while the view is already showing do nothing, so only one progress loop is
     * started.
     */
    @Override
    public void onShow() {
        if (controllerView == null) {
            return;
        }
        if (!showing) {
            showing = true;
            controllerView.setVisibility(View.VISIBLE);
            controllerView.post(progressUpdater);
        }
    }

    @Override
    public void onHide() {
        if (controllerView == null) {
            return;
        }
        if (showing) {
            controllerView.removeCallbacks(progressUpdater);
            controllerView.setVisibility(View.GONE);
            showing = false;
        }
    }

    /**
     * Hides the view, detaches it and nulls it. After that, onShow and onHide return at once until
     * attachView builds a new view.
     */
    @Override
    public void release() {
        if (controllerView == null) {
            return;
        }
        controllerView.removeCallbacks(progressUpdater);
        controllerView.setVisibility(View.GONE);
        showing = false;
        final ViewParent parent = controllerView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(controllerView);
        }
        controllerView = null;
    }


    /**
     * 获取控制器视图
     *
     * @return 返回视图
     */
    public View getView() {
        return controllerView;
    }

    /**
     * 更新进度
     */
    void updateProgress() {
        // Progress is scaled to 0..1000 to match the setMax(1000) in the subclasses. For example,
        // position 30000 with duration 120000 gives 250. The 1000L forces long arithmetic, because
        // 1000 * position overflows an int once the position passes about 2,147,483 ms.
        if (player == null) {
            return;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (progressBar != null) {
            if (duration > 0) {
                int pos = (int) (1000L * position / duration);
                progressBar.setProgress(pos);
            }
            int percent = player.getBufferPercentage();
            // Buffering is shown as complete at 90% or when less than one second is left
            // unbuffered. For example, duration 5000 at 85% leaves 750 ms, so the bar shows 1000.
            // A duration of 0 also shows full.
            if (percent >= 90 || ((duration - (duration * percent / 100)) < 1000)) {
                percent = 100;
            }
            progressBar.setSecondaryProgress(percent * 10);
        }
    }


    /**
     * 时间格式化
     *
     * @param duration 要格式化的时间
     * @return 返回显示的时间
     */
    protected String formatTime(long duration) {
        // Hours are not wrapped and only appear when nonzero. For example, 3725000 ms gives
        // "1:02:05" and 65000 ms gives "01:05".
        long seconds = (duration / 1000) % 60;
        long minutes = (duration / 1000 / 60) % 60;
        long hours = (duration / 1000 / 3600);
        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

}
