/*
 * Plays the flash sequence on screen. Index 0 shows a prepare prompt and starts the flash 2000 ms
 * later. Each later index applies its colour no sooner than 300 ms after the previous colour was
 * applied. Each apply calls algorithm.cancelDetection and records flashStartTime, which the next
 * step and onAnalysisEnd use to work out the remaining wait. Posted runnables are kept in fields
 * so that cancelFlash can remove them.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.Constants.ActionKeys;
import com.valdanor.pinduoduo.faceantispoofing.callback.FaceStateCallback;
import com.valdanor.pinduoduo.faceantispoofing.core.TaskScheduler;

/**
 * 真人检测算法控制功能
 */
public class FlashDetector extends PresenterComponent implements FaceStateCallback {
    private Runnable startFlashTask;
    private Runnable setFlashTask;
    private String pendingColor;
    /**
     * Latest total from the algorithm, used to size the progress bar when position 0 is applied.
     */
    private int flashTotal;

    /**
     * Zero until the first colour is applied, which makes any computed delay negative and
     * therefore clamped to zero.
     */
    private long flashStartTime;

    public FlashDetector(PresenterConfig session, Detector.DetectorCallback callback) {
        super(session, callback);
    }

    @Override
    public void onDetectionInfo(int index, int total, String color, float intensity) {
        Logger2.info(getLogTag(), "[onFlashReady] index: " + index + ", count: " + total + ", color: " + color + ", intensity: " + intensity);
        flashTotal = total;
        if (index == 0) {
            scheduleFlash(color, intensity);
        } else {
            // Example: colour applied at 1000, info arrives at 1120, so the wait is 300 - 1120 +
            // 1000 = 180 ms; arriving at 1400 gives -100, which is clamped to 0.
            long delay = 300 - System.currentTimeMillis() + flashStartTime;
            delay = delay < 0 ? 0 : delay;
            Logger2.info(getLogTag(), "[onFlashReady] delay: " + delay);
            setFlashColor(index, color, intensity, delay);
        }
    }

    @Override
    public void onAnalysisEnd() {
        // The same 300 ms minimum protects the last colour. onRestart runs at once, while the
        // screen reset waits for the delay.
        long delay = 300 - System.currentTimeMillis() + flashStartTime;
        delay = delay < 0 ? 0 : delay;
        Logger2.info(getLogTag(), "[onFlashComplete] delay: " + delay);
        if (callback != null) {
            ((Detector.DetectorCallback) callback).onRestart();
        }
        TaskScheduler.postDelayed("FaceAntiSpoofing.FlashDetector#onFlashComplete", this::resetFlash, delay);
    }

    /**
     * Animates back to the fixed colour only if some colour was applied, then reports completion
     * in either case.
     */
    private void resetFlash() {
        if (pendingColor != null) {
            config.detector.setBgColorWithAnim(pendingColor, "#FFFFFFFF", 1);
        }
        config.detector.onFasComplete();
    }

    @Override
    public void onCancelled() {
        Logger2.info(getLogTag(), "[flashFail]");
        cancelFlash(true);
    }

    /**
     * The prompt is shown now, and the flash start is deferred by 2000 ms. The runnable is kept so
     * cancelFlash can remove it.
     */
    private void scheduleFlash(String color, float intensity) {
        config.detector.showPrompt(ActionKeys.FLASH_PREPARE_PROMPT);
        startFlashTask = () -> startFlash(color, intensity);
        TaskScheduler.postDelayed("FaceAntiSpoofing.FlashDetector#startFlash1", startFlashTask, 2000);
    }

    /**
     * Animates from the fixed colour to the first colour, then applies position 0 after 300 ms.
     * That step starts the progress bar rather than setting the colour again.
     */
    private void startFlash(String color, float intensity) {
        Logger2.info(getLogTag(), "[startFlash] color is : " + color);
        config.detector.showPrompt(ActionKeys.FLASH_START_PROMPT);
        config.detector.setBgColorWithAnim("#FFFFFFFF", color, intensity);
        setFlashColor(0, color, intensity, 300);
    }

    private void setFlashColor(int position, String color, float intensity, long delay) {
        Logger2.info(getLogTag(), "[setFlashColor] position: " + position);
        setFlashTask = () -> applyFlashColor(color, position, intensity);
        TaskScheduler.postDelayed("FaceAntiSpoofing.FlashDetector#setFlashColor", setFlashTask, delay);
    }

    /**
     * Records the colour for resetFlash, then restarts the 300 ms window from now.
     */
    private void applyFlashColor(String color, int position, float intensity) {
        pendingColor = color;
        if (position == 0) {
            config.detector.startProgress(flashTotal);
        } else {
            config.detector.setBgColor(color, intensity);
        }
        algorithm.cancelDetection();
        flashStartTime = System.currentTimeMillis();
    }

    /**
     * Removes both pending tasks; a reset restores the background and stops the progress bar. The
     * final release clears the callback, so a delayed onAnalysisEnd no longer calls onRestart.
     */
    public void cancelFlash(boolean reset) {
        TaskScheduler.removeTask(startFlashTask);
        TaskScheduler.removeTask(setFlashTask);
        if (reset) {
            config.detector.setBgColor("#FFFFFFFF", 1);
            config.detector.stopProgress();
        }
        release();
    }

    @Override
    protected String getLogTag() {
        return "FaceAntiSpoofing.FlashDetector";
    }

}
