package com.melnodex.tuanzhang.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.melnodex.tuanzhang.MaskPageActivity;
import com.melnodex.tuanzhang.R;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.webframe.WebPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The mask page opens its routed page like PageActivity, and finishes when the system restores it. */
@RunWith(RobolectricTestRunner.class)
public class MaskPageTest {

    @Test
    public void opensTheRoutedPageAndARestoredOneCloses() {
        Application app = ApplicationProvider.getApplicationContext();
        Bundle bundle = new Bundle();
        bundle.putParcelable("RouterParams", new RouteRequest2("web", null, "https://m.test-pages.example/mask.html"));
        com.valdanor.router.Router.build("MaskPageActivity").with(bundle).go(app);
        Intent intent = shadowOf(app).getNextStartedActivity();

        ActivityController<MaskPageActivity> controller = Robolectric.buildActivity(MaskPageActivity.class, intent).setup();
        Fragment page = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof WebPageFragment);
        assertFalse(controller.get().isFinishing());

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        MaskPageActivity restored = Robolectric.buildActivity(MaskPageActivity.class, intent).setup(saved).get();
        assertTrue(restored.isFinishing());
    }
}
