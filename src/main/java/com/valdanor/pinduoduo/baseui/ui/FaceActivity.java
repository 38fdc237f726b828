/*
 * Hosts the single FaceFragment of a face check. It closes at once if the SDK was never
 * initialized; otherwise it shows the layout and adds a fresh fragment. Back presses go to that
 * fragment first, and the SDK singleton is cleared on destroy. activityId only ties log lines to
 * this instance.
 */
package com.valdanor.pinduoduo.baseui.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.baseui.FaceAntiSpoofingSdk;
import com.valdanor.pinduoduo.baseui.ResourceIds;

import java.util.List;

public class FaceActivity extends FragmentActivity {

    private final int activityId;

    public FaceActivity() {
        activityId = hashCode();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!FaceAntiSpoofingSdk.isInitialized()) {
            Logger2.error("FaceAntiSpoofing.FaceActivity", "sdk not initialized!");
            // Passing null instead of the saved bundle keeps fragment state from being restored in
            // an activity that finishes right away.
            super.onCreate(null);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);

        Logger2.info("FaceAntiSpoofing.FaceActivity", "[onCreate] " + activityId);
        setContentView(ResourceIds.Layout.faceLayout);
        FragmentManager fm = getSupportFragmentManager();
        if (fm == null) {
            Logger2.error("FaceAntiSpoofing.FaceActivity", "onCreate null fm");
            return;
        }
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // After recreation an old fragment may already be restored under this tag. Removing it in
        // the same transaction that adds the new one leaves only the new fragment under the tag.
        Fragment restoredFragment = fm.findFragmentByTag("FaceAntiSpoofing.FaceActivity");
        if (restoredFragment != null) {
            Logger2.info("FaceAntiSpoofing.FaceActivity", "has fragment restore");
            fragmentTransaction.remove(restoredFragment);
        }
        FaceFragment faceFragment = FaceFragment.newInstance(null);
        fragmentTransaction.add(ResourceIds.Drawable.container, faceFragment, "FaceAntiSpoofing.FaceActivity").commit();
    }

    @Override
    public void onBackPressed() {
        Logger2.info("FaceAntiSpoofing.FaceActivity", "[onBackPressed] " + activityId);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The first FaceFragment that reports it handled the press consumes it; otherwise the
        // default back handling runs.
        for (Fragment fragment : fragments) {
            if (fragment instanceof FaceFragment) {
                boolean handled = ((FaceFragment) fragment).onBackPressed();
                if (handled) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger2.info("FaceAntiSpoofing.FaceActivity", "[onStart] " + activityId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger2.info("FaceAntiSpoofing.FaceActivity", "[onStop] " + activityId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.info("FaceAntiSpoofing.FaceActivity", "[onResume] " + activityId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info("FaceAntiSpoofing.FaceActivity", "[onPause] " + activityId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.info("FaceAntiSpoofing.FaceActivity", "[onDestroy] " + activityId);
        // Drops the singleton, so the next getInstance builds a new object whose getFaceConfig
        // returns a default Config instead of the one passed to startFaceActivity.
        FaceAntiSpoofingSdk.getInstance().release();
    }
}
