package com.melnodex.tuanzhang.face_anti_spoofing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.TextView;

import com.melnodex.api.UserProtocolHelper;
import com.valdanor.pinduoduo.baseui.R;
import com.valdanor.config.ConfigManager;
import com.valdanor.pinduoduo.baseui.FaceAntiSpoofingSdk;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.DetectInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.Encrypt;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.network.Request;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.baseui.FaceCameraTest;
import com.valdanor.pinduoduo.baseui.ui.FaceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The face check as the web page starts it through FasUtils: the face screen asks for the camera
 * permission (PermissionActivity), opens the camera once it is granted, and, with no native face
 * model on this machine, shows that the check cannot start and reports the failure to the caller.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the camera engine's config singleton (CameraDynamicConfigManager) keeps
// the camera API it first read, and other tests open the face screen without the camera1 config.
@Config(shadows = FaceCameraTest.CameraWithSizes.class, instrumentedPackages = {"com.melnodex.tuanzhang.face_anti_spoofing.FaceCheckTest"})
public class FaceCheckTest {

    @After
    public void tearDown() {
        ConfigManager.getInstance().setDelegateClass(null);
        ShadowCamera.clearCameraInfo();
    }


    private final List<String> results = new ArrayList<>();
    private ActivityController<FaceActivity> faceScreen;

    /**
     * Starts the check as the web page does and returns the permission screen the face screen
     * opened for the camera.
     */
    private PermissionActivity startCheck() throws Exception {
        // The user agreed to the protocol earlier, so permission checks are real.
        UserProtocolHelper.userAgree();
        ConfigManager.getInstance().setDelegateClass(FaceCameraTest.Camera1Config.class);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FasUtils.initFas();
        FasUtils.startFas(host, "face_verify", "ticket-1", new FasUtils.FasCallback() {
            @Override
            public void onSuccess(int type, String msg) {
                results.add("success " + type + " " + msg);
            }

            @Override
            public void onFailed(int type, String msg, boolean needRetry) {
                results.add("failed " + type + " " + msg + " " + needRetry);
            }
        });
        Intent faceIntent = shadowOf(host).getNextStartedActivity();
        assertNotNull(faceIntent);
        assertEquals(FaceActivity.class.getName(), faceIntent.getComponent().getClassName());
        faceScreen = Robolectric.buildActivity(FaceActivity.class, faceIntent).setup();
        Activity face = faceScreen.get();
        Intent permissionIntent = null;
        for (int i = 0; i < 100 && permissionIntent == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            permissionIntent = shadowOf(face).getNextStartedActivity();
        }
        assertNotNull(permissionIntent);
        assertEquals(PermissionActivity.class.getName(), permissionIntent.getComponent().getClassName());
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, permissionIntent).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
        return permission;
    }

    /**
     * Waits for the face screen's dialog, checks its title and confirms it.
     */
    private void confirmDialog(String title) throws Exception {
        Dialog dialog = null;
        for (int i = 0; i < 50 && dialog == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_view)).getText().toString());
        dialog.findViewById(R.id.positive_button).performClick();
        for (int i = 0; i < 50 && results.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void asksForTheCameraAndFailsWithoutTheModel() throws Exception {
        PermissionActivity permission = startCheck();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        permission.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The camera opens; without the native model the check cannot start, the screen says so
        // and confirming ends the check with the model error.
        confirmDialog("Face verification could not start");
        assertEquals(1, results.size());
        assertEquals("failed 10030 face model error false", results.get(0));
    }

    @Test
    public void keepsTheCameraOpenWhenTheFaceScreenComesBack() throws Exception {
        PermissionActivity permission = startCheck();
        // The translucent permission screen pauses the face screen while it asks.
        faceScreen.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        permission.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The camera opens (the model error dialog follows it), then the face screen is back.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull(ShadowDialog.getLatestDialog());
        faceScreen.resume();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertFalse(FaceCameraTest.CameraWithSizes.last.isReleased());
    }

    @Test
    public void asksForTheCameraAgainAfterTheFaceScreenWasLeft() throws Exception {
        startCheck();
        // The user leaves the face screen while the camera is being asked for, then comes back.
        faceScreen.pause().stop();
        faceScreen.start().resume();
        Intent again = null;
        for (int i = 0; i < 20 && again == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            again = shadowOf(faceScreen.get()).getNextStartedActivity();
        }
        assertNotNull(again);
        assertEquals(new ComponentName(faceScreen.get(), PermissionActivity.class), again.getComponent());
    }

    @Test
    public void endsTheCheckWhenTheCameraIsRefused() throws Exception {
        PermissionActivity permission = startCheck();
        permission.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // A refused camera ends the check at once, without a dialog.
        for (int i = 0; i < 50 && results.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(1, results.size());
        assertEquals("failed 10010 no camera permission false", results.get(0));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void closesTheFaceScreenWhenTheSdkIsNotInitialized() throws Exception {
        // As after a restart of the process: the screen comes back before anything initialized the SDK.
        Field initialized = FaceAntiSpoofingSdk.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Activity face = Robolectric.buildActivity(FaceActivity.class).setup().get();
        assertTrue(face.isFinishing());
    }

    @Test
    public void sendsTheDigestRequestWithItsEncryptedParams() {
        List<Request> sent = new ArrayList<>();
        DetectInfo info = new DetectInfo();
        info.ticket = "ticket-1";
        info.faceAppId = "face_verify";
        info.extraInfoJson = "{}";
        new FaceAuthService(sent::add).requestDigest(info, digest -> { });
        assertEquals(1, sent.size());
        Encrypt envelope = new Gson().fromJson(sent.get(0).getKey(), Encrypt.class);
        assertNotNull(envelope);
        assertTrue(envelope.bizContent.length() > 0);
    }
}
