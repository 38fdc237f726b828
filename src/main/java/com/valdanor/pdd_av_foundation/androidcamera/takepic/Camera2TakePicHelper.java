/*
 * Drives Camera2 still capture and autofocus bookkeeping for a Camera2Impl. takePicture issues a
 * single still-capture request; once it completes, triggerAutoFocus cancels the AF trigger and
 * restarts the repeating preview with the shared CaptureListener. That listener reads results of
 * requests sent with it: it reports pending one-shot focus and flash outcomes, and steps a small
 * captureState machine (wait for AF lock, wait for AE precapture, wait for AE to leave precapture,
 * then capture). It also records ISO and an estimated colour temperature, and pushes the AF mode
 * to the camera and its listener. captureState and the pending flags are the state shared between
 * helper and listener.
 */
package com.valdanor.pdd_av_foundation.androidcamera.takepic;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.RggbChannelVector;
import android.util.Log;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.camera1.Camera2Impl;
import com.valdanor.pdd_av_foundation.androidcamera.camera1.CameraContextListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class Camera2TakePicHelper {
    private Camera2Impl camera;
    private CaptureListener captureCallback;

    /**
     * 0 is an idle value that matches no case in handleAfAeState, so results do not advance the
     * capture sequence until captureState is set to one of the STATE_* values.
     */
    private int captureState = 0;

    private int sensitivity;
    /**
     * Stays -1 until the first result carrying colour correction gains arrives.
     */
    private int colorTemperature = -1;

    /**
     * Each flag asks for a single result report; applyOneShotSettings clears it with getAndSet, so
     * the report fires once even when several results arrive.
     */
    private AtomicBoolean focusPending = new AtomicBoolean(false);
    private AtomicBoolean flashPending = new AtomicBoolean(false);
    private AtomicBoolean focusLockPending = new AtomicBoolean(false);

    public Camera2TakePicHelper(Camera2Impl camera2Impl) {
        Logger2.info("Camera2TakePicHelper", "Camera2TakePicHelper camera2Impl");
        camera = camera2Impl;
        // The same listener instance serves the repeating preview, the precapture capture and the
        // AF-cancel capture, so all of them feed one state machine.
        captureCallback = new CaptureListener(this);
    }

    /**
     * Returns true once the still request is submitted, not when the picture is taken; any
     * exception while building or submitting, e.g. from a closed session, is logged and gives
     * false.
     */
    public boolean takePicture() {

        if (camera == null) return false;
        if (camera != null) {
            try {
                CaptureRequest.Builder captureBuilder = this.camera.getCameraDevice()
                        .createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                captureBuilder.addTarget(camera.getPictureSurface());
                // Continuous-picture AF and a fixed JPEG orientation of 0 are set on every still
                // request.
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0);
                CameraCaptureSession.CaptureCallback listener = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session,
                                                   CaptureRequest request,
                                                   TotalCaptureResult result) {
                        // This per-request callback is separate from captureCallback, so
                        // completing the still only restores preview and does not itself step the
                        // state machine.
                        triggerAutoFocus();
                    }

                };
                camera.getCaptureSession().capture(captureBuilder.build(), listener, camera.getCameraConfig().getHandler());
                return true;
            } catch (Exception e) {
                Logger2.warn("Camera2TakePicHelper", " takePicture ", e);
                return false;
            }
        }

        return false;
    }


    /**
     * Sets AE precapture to idle and AF to cancel, resets captureState to 0, and sends one capture
     * with those triggers. It then sets AF back to idle before restarting the repeating preview,
     * so the cancel is not resent with every frame.
     */
    private void triggerAutoFocus() {
        if (camera != null) {
            try {
                camera.getPreviewBuilder().set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                camera.getPreviewBuilder().set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                captureState = 0;
                camera.getCaptureSession().capture(camera.getPreviewBuilder().build(), captureCallback, camera.getCameraConfig().getHandler());
                camera.getPreviewBuilder().set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                camera.setRepeatingRequest(camera.getPreviewBuilder(), captureCallback, camera.getCameraConfig().getHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public CameraCaptureSession.CaptureCallback getCaptureCallback() {
        return captureCallback;
    }

    private static class CaptureListener extends CameraCaptureSession.CaptureCallback {

        /**
         * Weak reference, so the listener held by the capture session does not keep the helper
         * reachable; each callback returns early once it is cleared.
         */
        private WeakReference<Camera2TakePicHelper> owner;

        public CaptureListener(Camera2TakePicHelper owner) {
            this.owner = new WeakReference(owner);
        }

        /**
         * Advances captureState from one result. WAITING_LOCK captures when AF reports no state,
         * or a locked state with AE converged or unreported, and starts precapture when AF is
         * locked but AE has not converged. WAITING_PRECAPTURE moves on once AE reports precapture,
         * flash required or nothing. WAITING_NON_PRECAPTURE captures once AE leaves precapture.
         * State 0 and PICTURE_TAKEN do nothing.
         */
        private void handleAfAeState(CaptureResult result) {
            Camera2TakePicHelper helper = owner.get();
            if (helper == null) return;
            switch (helper.captureState) {
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // No AF state reported means focus cannot be waited on, so capture right away;
                    // the state moves on so later results do not start another capture.
                    if (afState == null) {
                        helper.captureState = STATE_PICTURE_TAKEN;
                        helper.takePicture();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        // CONTROL_AE_STATE can be null on some devices
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            // triggerPrecapture sets the state to WAITING_PRECAPTURE itself, so a
                            // later result continues from there.
                            helper.triggerPrecapture();
                        } else {
                            helper.captureState = STATE_PICTURE_TAKEN;
                            helper.takePicture();
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    // CONTROL_AE_STATE can be null on some devices
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        // Only the state changes here; the capture waits until a later result
                        // shows AE leaving precapture.
                        helper.captureState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    // CONTROL_AE_STATE can be null on some devices
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        helper.captureState = STATE_PICTURE_TAKEN;
                        helper.takePicture();
                    }
                    break;
                }
            }
        }

        /**
         * Reports each armed one-shot action once: the focusPending check sends action 21 with 15
         * if AF is inactive, the flashPending check sends action 3 with 15 if flash is
         * unavailable, and the focusLockPending check sends action 24 with 15 unless AF is
         * actively scanning or passively focused; all send 0 otherwise. Each check is wrapped so a
         * failure only prints a stack trace.
         */
        private void applyOneShotSettings(CaptureResult result) //one-time values
        {
            Camera2TakePicHelper helper = owner.get();
            if (helper == null)
                return;
            Camera2Impl impl = helper.camera;
            if (impl == null) return;
            if (helper.focusPending.getAndSet(false)) {
                try {
                    if (result.get(CaptureResult.CONTROL_AF_STATE) ==
                            CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                        helper.camera.getStatsReporter().reportActionResultEvent(21, 15);
                    } else {
                        helper.camera.getStatsReporter().reportActionResultEvent(21, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (helper.flashPending.getAndSet(false)) {
                try {
                    if (result.get(CaptureResult.FLASH_STATE) ==
                            CaptureResult.FLASH_STATE_UNAVAILABLE) {
                        helper.camera.getStatsReporter().reportActionResultEvent(3, 15);
                    } else {
                        helper.camera.getStatsReporter().reportActionResultEvent(3, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (helper.focusLockPending.getAndSet(false)) {
                try {
                    int focusState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (focusState != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN &&
                            focusState != CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                        helper.camera.getStatsReporter().reportActionResultEvent(24, 15);
                    } else {
                        helper.camera.getStatsReporter().reportActionResultEvent(24, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                                        CaptureRequest request,
                                        CaptureResult partialResult) {
            // Partial results only step the capture state machine; one-shot reports and stats wait
            // for the full result.
            handleAfAeState(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            Camera2TakePicHelper helper = owner.get();
            if (helper == null) return;
            // One-shot reports run before the state machine, and the stats below still run even if
            // handleAfAeState has just started a capture.
            applyOneShotSettings(result);
            handleAfAeState(result);
            Camera2Impl impl = helper.camera;
            try {
                Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
                if (sensitivity != null) {
                    helper.sensitivity = sensitivity;
                }
                RggbChannelVector vector = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
                if (vector != null) {
                    // Reduces to (red - blue) / 2 + 0.5; equal gains give 0.5 and 5000, while red
                    // 2.0 with blue 1.0 gives 1.0 and 8000.
                    float redChannel = ((vector.getRed() - 1)/2 * 255 - (vector.getBlue() - 1)/2 * 255)/2 * 2/255 + 0.5f;
                    helper.colorTemperature = (int)(6000 * redChannel + 2000);
                }
                if (impl != null) {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // Focused-locked or passive-focused turns auto-focus mode on in the camera;
                    // any other AF state turns it off.
                    if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                        impl.applyAutoFocusMode(true);
                    } else {
                        impl.applyAutoFocusMode(false);
                    }
                    CameraContextListener listener = helper.camera.getListener();
                    // Without a listener the method ends here, after the camera's mode has already
                    // been updated.
                    if (listener == null) return;
                    // The listener gets 1 for the focused states and 2 for not-focused-locked or
                    // passive-unfocused; other AF states, such as active scan, send nothing.
                    if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                        listener.onModeChanged(1);
                    } else if (afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED) {
                        listener.onModeChanged(2);
                    }
                }
            } catch (Exception e) {
                // Any failure above falls back to auto-focus mode off.
                impl.applyAutoFocusMode(false);
                Logger2.error("get iso error ", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Capture sequence states stored in captureState; 0, set by triggerAutoFocus, is the idle
     * value outside this set.
     */
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;

    /**
     * Starts an AE precapture with a single capture, setting captureState first so the result of
     * this request is already judged as WAITING_PRECAPTURE. The START trigger stays set in the
     * preview builder until triggerAutoFocus resets it to idle.
     */
    private void triggerPrecapture() {
        if (camera != null) {
            try {
                camera.getPreviewBuilder().set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                captureState = STATE_WAITING_PRECAPTURE;
                camera.getCaptureSession().capture(camera.getPreviewBuilder().build(), captureCallback, camera.getCameraConfig().getHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Arms the one-shot focus report consumed by the next completed result in
     * applyOneShotSettings; passing false cancels a pending report.
     */
    public void setFocusPending(boolean b) {
        focusPending.set(b);
    }

    /**
     * Arms the one-shot focus-lock report that applyOneShotSettings sends on the next completed
     * result; passing false cancels it.
     */
    public void setFocusLockPending(boolean b) {
        focusLockPending.set(b);
    }
}
