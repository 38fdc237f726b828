/*
 * Runs a face detector on each effect frame and turns its output into edge-triggered listener
 * calls. `process` optionally copies the frame's luma plane into a reused direct buffer, then
 * times the detector call inside the preview channel measurement. `handleOutput` splits the output
 * into a has-face flag and a face count. `notifyFaces` and `notifyFaceCount` keep the previous
 * state in `isFace` and `faceCount` and call the listener only on changes, except `onFrames`,
 * which fires for every frame with faces.
 */
package com.valdanor.pdd_av_foundation.androidcamera.record.core;

import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.layout.LayoutInfo;
import com.valdanor.pdd_av_foundation.androidcamera.Detector;
import com.valdanor.pdd_av_foundation.androidcamera.DetectorShell;
import com.valdanor.pdd_av_foundation.androidcamera.callback.FrameCaptureListener;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStats;
import com.valdanor.pdd_av_foundation.androidcamera.stats.FaceFocusState;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.DetectOutput;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.processor.FrameProcessor;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PddFaceDetector extends FrameProcessor<EffectFrame, EffectFrame> {

    private FrameCaptureListener listener;
    private Detector detector;
    private ByteBuffer yBuffer = null;
    private int bufferSize;
    private CameraStats cameraConfig;
    private FaceFocusState cameraParams;
    private Map<Float, Boolean> scoreMap = new HashMap<>();
    private boolean isFace = false;
    private int faceCount = 0;
    private int detectInterval;
    private int frameCount;
    private volatile int detectFps;
    private boolean inDetect;
    private boolean enabled = false;
    /**
     * Only a value parsing to 1 enables the luma copy; a non-numeric value makes
     * `Integer.parseInt` throw during construction.
     */
    private String yOnlyConfig = RemoteConfig.getInstance().getStringOr("pinduoduo_Android.ab_pdd_face_detector_pass_y_only", "0");
    private boolean passYOnly = Integer.parseInt(yOnlyConfig) == 1;

    public PddFaceDetector(FaceFocusState cameraParams, FrameCaptureListener listener) {
        this.frameCount = 0;
        this.detectInterval = 1001;
        this.detectFps = 30;
        this.inDetect = false;
        this.detector = null;
        this.detector = DetectorShell.createDetector();
        this.cameraParams = cameraParams;
        this.listener = listener;
        Logger2.info("PddFaceDetector", "construct PddFaceDetector, mDetector = " + this.detector);
    }


    public void setTracker(CameraStats tracker) {
        this.cameraConfig = tracker;
    }

    @Override
    public void process(EffectFrame frame) {
        // The copy is reallocated only when the plane size changes, and the detector still
        // receives the whole frame.
        if (passYOnly) {
            ByteBuffer yBuffer = extractYBuffer(frame);
            if (this.yBuffer == null || bufferSize != yBuffer.capacity()) {
                this.yBuffer = ByteBuffer.allocateDirect(yBuffer.capacity());
                this.yBuffer.order(ByteOrder.nativeOrder());
                bufferSize = yBuffer.capacity();
            }
            this.yBuffer.position(0);
            yBuffer.position(0);
            // Copies from position 0 up to the source limit; it fits because the destination was
            // sized to the source capacity.
            this.yBuffer.put(yBuffer);
        }
        // At the constructor's 30 fps mirroring is on; it turns off only when `detectFps` is 15 or
        // less.
        boolean shouldMirror = detectFps > 15;
        if (cameraConfig != null) {
            cameraConfig.getPreviewChannel().startMeasure();
        }
        frame.recordTiming("detect_start", SystemClock.elapsedRealtime());
        DetectOutput detectOutput = null;
        // With no detector the timings are still recorded, and the null output is handled as a
        // frame without faces.
        if (detector != null) {
            detector.setMirror(1, shouldMirror);
            detectOutput = detector.detect(frame);
        }
        frame.recordTiming("detect_stop", SystemClock.elapsedRealtime());
        if (cameraConfig != null) {
            cameraConfig.getPreviewChannel().stopMeasure();
        }
        handleOutput(detectOutput, frame);
    }

    private void handleOutput(DetectOutput output, EffectFrame frame) {
        DetectOutput.FaceInfo faceInfo = null;
        if (output != null) {
            faceInfo = output.getFaceInfo();
        }
        Logger2.debug("PddFaceDetector", "face num: " + (faceInfo == null ? "0" : faceInfo.faceAttributes.size()));
        ArrayList<LayoutInfo.Metrics> faceAttributes = new ArrayList<>();
        if (faceInfo != null && faceInfo.faceAttributes != null) {
            faceAttributes = faceInfo.faceAttributes;
        }
        // The count passed on is the output's trigger field, not the size of the attribute list.
        if (faceInfo != null && !faceInfo.faceAttributes.isEmpty()) {
            long faceCapability = faceInfo.trigger;
            notifyFaces(true, faceAttributes, frame);
            notifyFaceCount((int) faceCapability);
        } else {
            notifyFaces(false, faceAttributes, frame);
            notifyFaceCount(0);
        }
    }

    /**
     * A face appearing calls `onStop` then `onFrames`, later face frames call only `onFrames`, and
     * losing the face calls `onStart`.
     */
    private void notifyFaces(boolean hasFace, List<LayoutInfo.Metrics> faceAttributes, EffectFrame frame) {
        synchronized (this) {
            if (this.listener != null) {
                if (isFace && !hasFace) {
                    isFace = false;
                    this.listener.onStart();
                } else {
                    if (!isFace && hasFace) {
                        isFace = true;
                        this.listener.onStop();
                    }
                    if (hasFace) {
                        this.listener.onFrames(faceAttributes, frame);
                    }
                }
            }
        }
    }

    /**
     * Only zero/non-zero changes fire: 0 to 2 calls `onRelease` and stores 2, 2 to 3 does nothing
     * and keeps 2, and 2 to 0 calls `onError`.
     */
    private void notifyFaceCount(int count) {
        synchronized (this) {
            if (listener != null) {
                if (faceCount == 0 && count > 0) {
                    faceCount = count;
                    listener.onRelease();
                } else if (faceCount > 0 && count == 0) {
                    faceCount = count;
                    listener.onError();
                }
            }
        }
    }

    /**
     * Takes the first two thirds of the data as luma: a 1280x720 frame has limit 1,382,400, giving
     * 921,600 bytes. It moves the source position and allocates a new direct buffer on every call.
     */
    public ByteBuffer extractYBuffer(EffectFrame frame) {
        ByteBuffer original = frame.getBuffer();
        byte[] yData = new byte[original.limit() * 2 / 3];
        original.position(0);
        original.get(yData, 0, yData.length);
        ByteBuffer yBuffer = ByteBuffer.allocateDirect(yData.length);
        yBuffer.order(ByteOrder.nativeOrder());
        yBuffer.position(0);
        yBuffer.put(yData);
        return yBuffer;
    }

}
