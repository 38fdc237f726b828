package com.melnodex.tuanzhang.face_anti_spoofing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.TextView;

import com.melnodex.tuanzhang.TzApp;
import com.melnodex.tuanzhang.base.lifecycle.AppLifecycleManager;
import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.pinduoduo.baseui.R;
import com.valdanor.config.ConfigManager;
import com.valdanor.pinduoduo.baseui.FaceCameraTest;
import com.valdanor.pinduoduo.baseui.ui.FaceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The face check as the web page starts it through FasUtils: the face screen asks for the camera
 * permission (PermissionActivity), opens the camera once it is granted, and, with no native face
 * model on this machine, shows that the check cannot start and reports the failure to the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FaceCameraTest.CameraWithSizes.class)
public class FaceCheckTest {

    @After
    public void tearDown() {
        ConfigManager.getInstance().setDelegateClass(null);
        ShadowCamera.clearCameraInfo();
    }


    @Test
    public void asksForTheCameraAndFailsWithoutTheModel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (!(app instanceof TzApp)) {
            // What TzApp.onCreate sets up for the face screens: the app context and the lifecycle
            // count that tells the camera the app is in front.
            BaseKit.context = app;
            app.registerActivityLifecycleCallbacks(AppLifecycleManager.getInstance());
        }
        ConfigManager.getInstance().setDelegateClass(FaceCameraTest.Camera1Config.class);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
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
        Activity face = Robolectric.buildActivity(FaceActivity.class, faceIntent).setup().get();
        ShadowLooper.idleMainLooper();
        Intent permissionIntent = shadowOf(face).getNextStartedActivity();
        assertNotNull(permissionIntent);
        assertEquals(PermissionActivity.class.getName(), permissionIntent.getComponent().getClassName());
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, permissionIntent).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        permission.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Without the native model the check cannot start: the screen says so, and confirming
        // ends the check with a failure the caller may retry.
        Dialog dialog = null;
        for (int i = 0; i < 50 && dialog == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        assertEquals("Face verification could not start",
                ((TextView) dialog.findViewById(R.id.title_view)).getText().toString());
        dialog.findViewById(R.id.positive_button).performClick();
        for (int i = 0; i < 50 && results.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(1, results.size());
        assertEquals("failed 10030 face model error false", results.get(0));
    }
}
