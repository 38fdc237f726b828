/*
 * Full-featured controller that adds a mute button, current and total time labels and a seek bar
 * the user can drag to the base overlay. initView inflates the layout and wires the seek and click
 * listeners. Each progress tick also rewrites both time labels. The mute icon is refreshed when
 * the controller is shown, bound or clicked. The listeners call the bound player without checking
 * for null, so bindControl must run before the user can touch the view.
 */
package com.melnodex.tuanzhang.app_video.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnodex.tuanzhang.app_video.VideoResources;
import com.melnodex.tuanzhang.app_video.control.PlayerControl;

/**
 * 全能播放界面控制器
 */
public class FullMediaController extends AbstractMediaController {

    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton muteButton;

    public FullMediaController(Context context) {
        super(context);
    }

    /**
     * The icon is refreshed after the base class shows the view, so it matches the player's
     * current mute state.
     */
    @Override
    public void onShow() {
        super.onShow();
        updateMuteIcon();
    }

    /**
     * The mute button, like the seek bar, works only in full screen.
     */
    @Override
    public void setFullScreen(boolean isFull) {
        super.setFullScreen(isFull);
        if (muteButton != null) {
            muteButton.setEnabled(isFull);
        }
    }

    /**
     * 将控制器绑定播放器控制器，以便进行播控。
     */
    @Override
    public void bindControl(PlayerControl aControl) {
        // If initView has not run yet, updateMuteIcon returns early and the icon is set later by
        // onShow.
        super.bindControl(aControl);
        updateMuteIcon();
    }

    @Override
    void initView(Context context) {
        LayoutInflater inflate = LayoutInflater.from(context);
        controllerView = inflate.inflate(VideoResources.VideoLayoutIds.fullController, null);
        muteButton = controllerView.findViewById(VideoResources.VideoViewIds.muteButton);
        muteButton.setOnClickListener(muteListener);

        currentTimeText = controllerView.findViewById(VideoResources.VideoViewIds.currentTime);
        totalTimeText = controllerView.findViewById(VideoResources.VideoViewIds.totalTime);

        progressBar = controllerView.findViewById(VideoResources.VideoViewIds.progress);
        progressBar.setProgress(0);
        // The maximum of 1000 matches the scaling used in updateProgress.
        progressBar.setMax(1000);
        progressBar.setOnSeekBarChangeListener(seekListener);
    }

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        // Changes made by updateProgress arrive with fromuser false and are ignored, so a refresh
        // never triggers a seek. For example, dragging to 250 on a 120000 ms video seeks to 30000
        // and shows "00:30".
        public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromuser) {
            if (!fromuser) {
                return;
            }
            long newposition = (player.getDuration() * (long) progress) / 1000L;
            player.seekTo((int) newposition);
            if (currentTimeText != null) {
                currentTimeText.setText(formatTime((int) newposition));
            }
            player.showControls();
        }

        // Dragging swaps in the pressed thumb and pauses playback. Releasing restores the normal
        // thumb and starts playback again.
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (seekBar != null && getView() != null) {
                seekBar.setThumb(getView().getResources().getDrawable(VideoResources.VideoDrawableIds.thumbPressed));
            }
            if (player != null) {
                player.pausePlayback(true);
            }
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar != null && getView() != null) {
                seekBar.setThumb(getView().getResources().getDrawable(VideoResources.VideoDrawableIds.thumbNormal));
            }
            if (player != null) {
                player.start();
            }
        }
    };
    /**
     * Toggles mute and refreshes the icon. Calling onShow makes the view visible if it is hidden;
     * if it is already showing, only the icon is refreshed again.
     */
    private final View.OnClickListener muteListener = new View.OnClickListener() {
        public void onClick(View v) {
            player.setMuted(!player.isMuted());
            updateMuteIcon();
            onShow();
        }
    };

    /**
     * Needs a bound player whenever the button exists, since isMuted is called without a null
     * check.
     */
    private void updateMuteIcon() {
        if (controllerView == null || muteButton == null) {
            return;
        }
        if (player.isMuted()) {
            muteButton.setImageResource(VideoResources.VideoDrawableIds.mutedIcon);
        } else {
            muteButton.setImageResource(VideoResources.VideoDrawableIds.unmutedIcon);
        }
    }

    /**
     * Runs on every progressUpdater tick. For example, 65000 ms is shown as "01:05".
     */
    @Override
    void updateProgress() {
        super.updateProgress();
        int duration = player.getDuration();
        int position = player.getCurrentPosition();
        if (totalTimeText != null)
            totalTimeText.setText(formatTime(duration));
        if (currentTimeText != null)
            currentTimeText.setText(formatTime(position));
    }

}
