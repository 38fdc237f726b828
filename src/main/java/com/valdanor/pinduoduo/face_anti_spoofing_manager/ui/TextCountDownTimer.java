/*
 * Shows a 3-2-1 countdown in a text view by reposting one task each second through TaskScheduler.
 * At the end it hides the view and calls the finish listener only if activate has been called and
 * deactivate has not been called since.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.ui;

import android.view.View;
import android.widget.TextView;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.faceantispoofing.core.TaskScheduler;

public class TextCountDownTimer {
    private static final String TAG = "FaceAntiSpoofing.TextCountDownTimer";
    private final TextView countdownView;
    private final OnFinishListener finishListener;
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Starting from 3, the ticks show 2 and then 1; the third tick, 3 s after start,
            // reaches 0 and ends the chain.
            remainingSeconds--;
            if (remainingSeconds > 0) {
                countdownView.setText(String.valueOf(remainingSeconds));
                TaskScheduler.postDelayed(TAG + "#timing", this, 1000L);
            } else {
                Logger2.info(TAG, "[onFinish] isActive:" + active);
                countdownView.setVisibility(View.GONE);
                if (active) {
                    finishListener.onFinish();
                }
            }
        }
    };
    private int remainingSeconds;
    private boolean active;

    public TextCountDownTimer(TextView countdownView, OnFinishListener finishListener) {
        this.countdownView = countdownView;
        this.finishListener = finishListener;
    }

    /**
     * Start a three-second countdown shown in the text view.
     */
    public void startTiming() {
        Logger2.info(TAG, "[startTiming]");
        countdownView.setVisibility(View.VISIBLE);
        remainingSeconds = 3;
        countdownView.setText(String.valueOf(3));
        // Removing any pending tick first keeps a restart from running two chains that each
        // decrement the count.
        TaskScheduler.remove(tickTask);
        TaskScheduler.postDelayed(TAG + "#timing", tickTask, 1000L);
    }

    /**
     * Cancel the countdown and hide the text view.
     */
    public void cancelTiming() {
        Logger2.info(TAG, "[cancelTiming]");
        TaskScheduler.remove(tickTask);
        countdownView.setVisibility(View.GONE);
    }

    public void activate() {
        active = true;
    }

    /**
     * Clearing the flag also keeps a later startTiming from reaching onFinish until activate is
     * called again.
     */
    public void deactivate() {
        active = false;
        cancelTiming();
    }

    public interface OnFinishListener {
        void onFinish();
    }
}
