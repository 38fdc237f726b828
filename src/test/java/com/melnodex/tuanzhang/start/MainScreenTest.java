package com.melnodex.tuanzhang.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.test.core.app.ApplicationProvider;

import com.melnodex.api.UserProtocolHelper;
import com.melnodex.tuanzhang.MainActivity;
import com.melnodex.tuanzhang.R;
import com.melnodex.tuanzhang.TzApp;
import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.app_home.HomeFragment;
import com.melnodex.tuanzhang.app_personal.PersonalFragment;
import com.melnodex.tuanzhang.base.config.ProtocolUrls;
import com.melnodex.tuanzhang.base.cpssign.CpsSignManager;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.features.ApiServer;
import com.melnodex.tuanzhang.features.Screens;
import com.melnodex.tuanzhang.webframe.WebPageFragment;
import com.valdanor.pinduoduo.push.xinge.XingePushReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The start: TzApp, then the launcher with its three tabs; tab switches and back; consent; foreground. */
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
        // a user who agreed on an earlier launch, stored as the app stores it
        UserProtocolHelper.userAgree();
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

    // Sandboxes of their own: consent and the lifecycle counts are kept for the process.
    @Test
    @Config(instrumentedPackages = {"com.melnodex.tuanzhang.start.MainScreenTest.consent"})
    public void aLaunchWithoutConsentAsksDeclineClosesAgreeRunsTheSetUpForAnAgreedUser() {
        Application app = ApplicationProvider.getApplicationContext();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // its links open the app's own protocol pages
        TextView message = dialog.findViewById(android.R.id.message);
        ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[1].onClick(message);
        String opened = Screens.openedUrl(first);
        assertTrue(opened, opened.startsWith(ProtocolUrls.getPrivacyProtocolUrl()));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.pass(10);
        assertTrue(first.isFinishing());
        assertFalse(UserProtocolHelper.isUserAgreed());

        Robolectric.buildActivity(MainActivity.class, launch).setup();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // TzApp's start ran its signature check, which acts only with consent
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.pass(10);
        assertTrue(UserProtocolHelper.isUserAgreed());
        // the set-up for an agreed user ran: crash reports start, and the check acts on this
        // build, which is not signed as the release one
        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // push started: with no vendor's ROM here it turned the Tencent receiver off
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, XingePushReceiver.class)));

        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(instrumentedPackages = {"com.melnodex.tuanzhang.start.MainScreenTest.foreground"})
    public void theAppIsInTheForegroundWhileTheMainScreenIsStarted() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // AppLifecycleManager tells its callbacks 50 ms after the first start
        Screens.pass(100);
        assertTrue(PddApp.getInstance().isForeground());
        main.pause().stop();
        assertFalse(PddApp.getInstance().isForeground());
    }
}
