package com.melnodex.tuanzhang.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.test.core.app.ApplicationProvider;

import com.melnodex.tuanzhang.MainActivity;
import com.melnodex.tuanzhang.R;
import com.melnodex.tuanzhang.TzApp;
import com.melnodex.tuanzhang.app_home.HomeFragment;
import com.melnodex.tuanzhang.app_personal.PersonalFragment;
import com.melnodex.tuanzhang.base.cpssign.CpsSignManager;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.features.ApiServer;
import com.melnodex.tuanzhang.features.Screens;
import com.melnodex.tuanzhang.webframe.WebPageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start: TzApp, then the launcher with its three tabs; tab switches and back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = new ApiServer()
                .route("/api/jinbao/utils/get_mp_launch_parameters", "cps_sign")
                .route("/api/jinbao/h5_weak_auth/goods/query_top_keywords", "top_keywords")
                .route("/api/jinbao/h5_weak_auth/goods/query_opt_list", "opt_list")
                .start();
    }

    @After
    public void tearDown() throws Exception {
        api.stop();
    }

    @Test
    public void appStartsToTheMainScreenAndItsTabsSwitchAndBackLeaves() throws InterruptedException {
        Application app = ApplicationProvider.getApplicationContext();
        assertTrue(app instanceof TzApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        FragmentManager tabs = activity.getSupportFragmentManager()
                .findFragmentByTag("melnodex_main_fragment").getChildFragmentManager();
        ViewGroup tabBar = activity.findViewById(R.id.ll_tab);
        assertEquals(3, tabBar.getChildCount());
        assertTrue(tabs.findFragmentByTag("duo_duo_main_tab_fragment_0") instanceof HomeFragment);

        // home asks for the cps sign that the cart page's url carries
        Screens.waitFor(() -> CpsSignManager.INSTANCE.getCpsSign() != null);
        tabBar.getChildAt(1).performClick();
        Screens.pass(10);
        Fragment cart = tabs.findFragmentByTag("duo_duo_main_tab_fragment_1");
        assertTrue(cart instanceof WebPageFragment && cart.isVisible());
        RouteRequest2 page = cart.getArguments().getParcelable("RouterParams");
        assertTrue(page.getUrl(), page.getUrl().contains("/duo_cart.html?pid="));

        tabBar.getChildAt(2).performClick();
        Screens.pass(10);
        assertTrue(tabs.findFragmentByTag("duo_duo_main_tab_fragment_2") instanceof PersonalFragment);

        activity.onBackPressed();
        Screens.pass(10);
        assertTrue(tabs.findFragmentByTag("duo_duo_main_tab_fragment_0").isVisible());
        // ToastUtil drops a toast within two seconds of the last one
        Thread.sleep(2100);
        activity.onBackPressed();
        Screens.pass(10);
        TextView hint = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(activity.getString(R.string.exit_app_hint), hint.getText().toString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
