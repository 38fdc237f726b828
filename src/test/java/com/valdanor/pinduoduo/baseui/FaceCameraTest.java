package com.valdanor.pinduoduo.baseui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.HandlerThread;

import com.melnodex.tuanzhang.face_anti_spoofing.FasUtils;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.config.ConfigService;
import com.valdanor.pdd_av_foundation.androidcamera.camera1.OperationQueue;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ProgressListener;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStats;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.faceantispoofing.callback.FaceAntiSpoofingCallback;
import com.valdanor.pinduoduo.faceantispoofing.callback.FaceStateCallback;
import com.valdanor.pinduoduo.faceantispoofing.config.DetectConfig;
import com.valdanor.pinduoduo.faceantispoofing.core.DetectionStatus;
import com.valdanor.pinduoduo.faceantispoofing.core.FaceAntiSpoofingApi;
import com.valdanor.pinduoduo.faceantispoofing.init.FaceAlgorithm;
import com.valdanor.pinduoduo.faceantispoofing.init.FaceInitShell;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The face check's camera as FasUtils registers it: the algorithm opens camera 0 through the
 * camera engine and control layer (camera1), each preview frame reaches the face callback, and a
 * recording without audio goes through the H.264 encoder and the muxer into its file. A camera
 * that fails while it is being set up is given back, and the camera's operation queue lets an
 * open that is already running finish when a close arrives.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the camera engine's config singleton (CameraDynamicConfigManager) keeps
// the camera API it first read, and other tests open the face screen without the camera1 config.
@Config(shadows = FaceCameraTest.CameraWithSizes.class, instrumentedPackages = {"com.valdanor.pinduoduo.baseui.FaceCameraTest"})
public class FaceCameraTest {

    /**
     * Robolectric's camera, with the preview and picture size lists that a device reports.
     */
    @Implements(Camera.class)
    public static class CameraWithSizes extends ShadowCamera {
        public static volatile CameraWithSizes last;
        // When set, the next camera cannot take its preview texture (as when the surface is
        // already gone) and is kept here.
        static volatile boolean refuseTexture;
        static volatile CameraWithSizes refused;

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            last = this;
            Camera.Parameters parameters = super.getParameters();
            parameters.set("preview-size-values", "1280x720,640x480");
            parameters.set("picture-size-values", "1280x720,640x480");
            return parameters;
        }

        @Implementation
        protected void setPreviewTexture(SurfaceTexture texture) throws IOException {
            if (refuseTexture) {
                refuseTexture = false;
                refused = this;
                throw new IOException("setPreviewTexture failed");
            }
        }
    }

    /**
     * Remote config for this device: the camera module uses the camera1 API.
     */
    public static class Camera1Config implements ConfigService {
        @Override
        public String getConfiguration(String key, String defaultValue) {
            if ("camera.model_configs".equals(key)) {
                return "{\"DEFAULT\":{\"camera_api_type\":1}}";
            }
            return defaultValue;
        }

        @Override
        public boolean registerListener(String key, ConfigChangeListener listener) {
            return false;
        }
    }

    @After
    public void tearDown() {
        ConfigManager.getInstance().setDelegateClass(null);
        ShadowCamera.clearCameraInfo();
        CameraWithSizes.refuseTexture = false;
        CameraWithSizes.refused = null;
    }

    /** A back camera under the camera config, a screen, and the face check's camera service. */
    private static Activity faceCheckActivity() {
        ConfigManager.getInstance().setDelegateClass(Camera1Config.class);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FasUtils.initFas();
        return activity;
    }

    private static void waitFor(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 100 && latch.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            latch.await(50, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void opensCameraDeliversFramesAndRecords() throws Exception {
        Activity activity = faceCheckActivity();
        FaceAlgorithm algorithm = FaceInitShell.getAlgorithm();
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch frame = new CountDownLatch(1);
        int[] size = new int[2];
        algorithm.init(activity, 720, 1280, new FaceAntiSpoofingApi.FaceCallback() {
            @Override
            public void onFrame(byte[] buffer, int width, int height, int format, int sgImgFaceReturn) {
                size[0] = width;
                size[1] = height;
                frame.countDown();
            }

            @Override
            public void onColorPosition(int index) {
                System.out.println("open error " + index);
            }

            @Override
            public void onFaceAppear() {
                opened.countDown();
            }

            @Override
            public void onStatusChanged(int status) {
            }
        });
        algorithm.getPreviewView();
        algorithm.startPreview();
        waitFor(opened);
        assertEquals(0, opened.getCount());

        // The driver delivers an NV21 preview frame of the chosen 1280x720 size.
        CameraWithSizes.last.invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
        waitFor(frame);
        assertEquals(0, frame.getCount());
        assertEquals(1280, size[0]);
        assertEquals(720, size[1]);

        // Recording without audio: an H.264 encoder and the system muxer write the check's video.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                (in, out) -> out.put(in)));
        File video = new File(activity.getCacheDir(), "face.mp4");
        CountDownLatch recorded = new CountDownLatch(1);
        int[] recordError = {0};
        algorithm.startDetect(video.getAbsolutePath(), new DetectionStatus.RecordCallback() {
            @Override
            public void onRecordSuccess() {
                recorded.countDown();
            }

            @Override
            public void onRecordError(int errorCode) {
                recordError[0] = errorCode;
                recorded.countDown();
            }
        });
        assertTrue(algorithm.isDetecting());
        algorithm.stopDetect();
        waitFor(recorded);
        assertEquals(0, recorded.getCount());
        assertEquals(0, recordError[0]);
        assertFalse(algorithm.isDetecting());
        assertTrue(video.exists());
    }

    @Test
    public void reportsTheCheckRecordingsStartAndItsVideo() throws Exception {
        Activity activity = faceCheckActivity();
        CountDownLatch opened = new CountDownLatch(1);
        FaceInitShell.getAlgorithm().init(activity, 720, 1280, new FaceAntiSpoofingApi.FaceCallback() {
            @Override
            public void onFrame(byte[] buffer, int width, int height, int format, int sgImgFaceReturn) {
            }

            @Override
            public void onColorPosition(int index) {
            }

            @Override
            public void onFaceAppear() {
                opened.countDown();
            }

            @Override
            public void onStatusChanged(int status) {
            }
        });
        FaceInitShell.getAlgorithm().getPreviewView();
        FaceInitShell.getAlgorithm().startPreview();
        waitFor(opened);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                (in, out) -> out.put(in)));

        // The check's recorder, as the face SDK drives it: onTimeout is the recording's start (the
        // presenter builds its video stage on it), onImageError the encrypted video with its scene.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch recorded = new CountDownLatch(1);
        DetectionStatus status = new DetectionStatus(DetectConfig.builder().setBaseCallback(new FaceAntiSpoofingCallback() {
            @Override
            public void onStart() {
                events.add("onStart");
            }

            @Override
            public void onTimeout() {
                events.add("onTimeout");
            }

            @Override
            public void onImageError(String path, int code) {
                events.add("onImageError " + code);
                recorded.countDown();
            }

            @Override
            public void onError(int code) {
                events.add("onError " + code);
                recorded.countDown();
            }
        }).setStatusCallback(new FaceStateCallback() {
        }).build());
        status.startRecord("00112233445566778899aabbccddeeff");
        status.stopRecord(1);
        waitFor(recorded);
        FaceInitShell.getAlgorithm().releaseCamera();
        assertEquals(Arrays.asList("onTimeout", "onImageError 1"), events);
    }

    @Test
    public void releasesTheCameraWhenItsPreviewCannotBeSet() throws Exception {
        CameraWithSizes.refuseTexture = true;
        Activity activity = faceCheckActivity();
        FaceAlgorithm algorithm = FaceInitShell.getAlgorithm();
        CountDownLatch settled = new CountDownLatch(1);
        algorithm.init(activity, 720, 1280, new FaceAntiSpoofingApi.FaceCallback() {
            @Override
            public void onFrame(byte[] buffer, int width, int height, int format, int sgImgFaceReturn) {
            }

            @Override
            public void onColorPosition(int index) {
                settled.countDown();
            }

            @Override
            public void onFaceAppear() {
                settled.countDown();
            }

            @Override
            public void onStatusChanged(int status) {
            }
        });
        algorithm.getPreviewView();
        algorithm.startPreview();
        waitFor(settled);
        assertEquals(0, settled.getCount());

        // The device was opened before its preview texture failed, so it must be given back.
        assertNotNull(CameraWithSizes.refused);
        assertTrue(CameraWithSizes.refused.isReleased());
    }

    @Test
    public void closeLeavesTheRunningOpenToFinish() throws Exception {
        HandlerThread cameraThread = new HandlerThread("camera");
        cameraThread.start();
        OperationQueue queue = new OperationQueue(HandlerBuilder.forMain(ThreadBiz.AVSDK).build(),
                HandlerBuilder.forLooper(ThreadBiz.AVSDK, cameraThread.getLooper()).build(),
                new CameraStats(new CameraInnerConfig()));
        List<String> results = new ArrayList<>();
        OperationQueue.Operation open = new OperationQueue.Operation(() -> {
        }, "open_1", "open");
        open.openListener = new ProgressListener() {
            @Override
            public void onCameraOpened() {
                results.add("opened");
            }

            @Override
            public void onCameraOpenError(int code) {
                results.add("open failed " + code);
            }
        };
        // The open is posted to the camera thread; a switch waits behind it when the close comes.
        queue.addOperation(open);
        queue.addOperation(new OperationQueue.Operation(() -> {
        }, "switch_1", "switch"));
        queue.addOperation(new OperationQueue.Operation(() -> {
        }, "close_1", "close"));
        // The camera then reports the open done.
        queue.removeOperation("open_1", true, 0, false);
        ShadowLooper.idleMainLooper();
        cameraThread.quitSafely();
        assertEquals(Collections.singletonList("opened"), results);
    }
}
