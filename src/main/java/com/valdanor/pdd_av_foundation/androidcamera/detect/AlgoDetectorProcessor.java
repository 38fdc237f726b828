/*
 * Pipeline stage that runs a face detector on each effect frame, copies face boxes and two
 * per-face values onto the frame, and reports changes in face presence to a FrameCaptureListener.
 * process times the detection, records detect_start and detect_stop on the frame, and passes the
 * result to handleDetectOutput. When detection is skipped it only writes a mirror flag into the
 * frame's sequence. hasFaces and faceAppeared persist across frames, so listener calls fire only
 * on transitions.
 */
package com.valdanor.pdd_av_foundation.androidcamera.detect;

import android.graphics.RectF;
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

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

public class AlgoDetectorProcessor  extends FrameProcessor<EffectFrame, EffectFrame> {

    private final FaceFocusState detectConfig;
    private final FrameCaptureListener faceListener;
    private CameraStats performanceMonitor;
    /**
     * Both start false, so the first frame with faces, or with a trigger, fires the listener.
     */
    private boolean hasFaces;
    private boolean faceAppeared;
    private boolean mirrored = false;
    private boolean skipDetection = false;
    private Detector detector = null;


    public AlgoDetectorProcessor(FrameCaptureListener faceListener, FaceFocusState detectConfig,boolean skip) {
        this.faceListener = faceListener;
        this.detectConfig = detectConfig;
        this.skipDetection = skip;
        // createDetector may return null; every use below checks for this, and with no detector
        // process passes a null output, which counts as no face.
        this.detector = DetectorShell.createDetector();


        Logger2.info(TAG, "construct AlgoDetectorProcessor, mDetector = " + detector);
    }
    private static final String TAG = "AlgoDetectorProcessor";

    public Detector getDetector() {
        return detector;
    }

    /**
     * Passes fps to the detector's setRotation, only when a detector exists.
     */
    public void setDetectFps(int fps) {
        if (this.detector != null) {
            detector.setRotation(fps);
        }
    }

    public void setPerformanceMonitor(CameraStats monitor) {
        this.performanceMonitor = monitor;
    }

    @Override
    public void process(EffectFrame capturedFrame) {
        DetectOutput output = null;

        ((Buffer) capturedFrame.getBuffer()).rewind();
        long start = SystemClock.elapsedRealtime();
        // Rotation 270 inverts mirrored; the result is written only on the skip path, as sequence
        // 1 when mirrored and 0 otherwise.
        boolean mirror = capturedFrame.getRotation() == 270 ? !mirrored : mirrored;


        if (!skipDetection) {
            // Read into a local, so the same monitor is started and stopped even if
            // setPerformanceMonitor runs in between.
            CameraStats monitor = performanceMonitor;
            if (monitor != null) {
                monitor.getPreviewChannel().startMeasure();
            }
            capturedFrame.recordTiming("detect_start", SystemClock.elapsedRealtime());
            if (detector != null) {
                // The buffer is rewound before this call and again after it, so the detector and
                // the next stage both read the frame from its start.
                output = detector.detect(capturedFrame);
                ((Buffer) capturedFrame.getBuffer()).rewind();
            }


            long cost = SystemClock.elapsedRealtime() - start;
            capturedFrame.recordTiming("detect_stop", SystemClock.elapsedRealtime());
            if (monitor != null) {
                monitor.getPreviewChannel().stopMeasure();
            }
            // Only detections taking 60 ms or more are logged.
            if (cost >= 60) {
                Logger2.info(TAG, "algo detect cost:" + cost);
            }
            handleDetectOutput(output, capturedFrame, cost);
        }else{
            capturedFrame.setSequence(mirror ? 1 : 0);
        }

    }


    public void handleDetectOutput(DetectOutput output, EffectFrame capturedFrame, long detectCost) {
        boolean detected = false;
        boolean isFaceAppear = false;
        List<LayoutInfo.Metrics> faceAttributes = new ArrayList<>();
        DetectOutput.FaceInfo faceInfo = null;

        if (output != null) {

            faceInfo = output.getFaceInfo();
        }

        // A missing output, face info or attribute list counts as no face; an empty list also
        // counts as not detected, though triggerAppear is still read.
        if (faceInfo != null && faceInfo.faceAttributes != null) {
            faceAttributes = faceInfo.faceAttributes;
            detected = !faceAttributes.isEmpty();
            isFaceAppear = faceInfo.triggerAppear;

        }
        if (detected) {
            faceListener.onFrames(faceAttributes, capturedFrame);
            List<RectF> rect = new ArrayList<>();
            List<Float> points = new ArrayList<>();
            List<Float> confidences = new ArrayList<>();

            // Every face adds its bounds; offsets 1 and 2 go to points and confidences only when
            // the list has at least 3 entries, so those lists can be shorter than rect. Offsets
            // [a, b, c] add b and c.
            for (LayoutInfo.Metrics faceAttribute : faceAttributes) {
                rect.add(faceAttribute.bounds);

                if (faceAttribute.offsets != null && faceAttribute.offsets.size() > 2) {
                    points.add(faceAttribute.offsets.get(1));
                    confidences.add(faceAttribute.offsets.get(2));

                }
            }
            // Rects, points and confidences are set only on frames with faces; otherwise the frame
            // keeps what it had.
            capturedFrame.setFaceRects(rect);
            capturedFrame.setPoints(points);
            capturedFrame.setConfidences(confidences);

        }
        // Fires only on changes: faces to none calls onStart, none to faces calls onStop.
        if (hasFaces && !detected) {
            hasFaces = false;
            faceListener.onStart();
        } else if (!hasFaces && detected) {
            hasFaces = true;
            faceListener.onStop();
        }
        // triggerAppear works the same way: true to false calls onError, and false to true calls
        // onRelease.
        if (faceAppeared && !isFaceAppear) {
            faceAppeared = false;
            faceListener.onError();
        } else if (!faceAppeared && isFaceAppear) {
            faceAppeared = true;
            faceListener.onRelease();
        }

    }


}
