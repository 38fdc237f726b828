package com.melnodex.tuanzhang.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.alnero.DebugConfigApi;
import com.melnodex.tuanzhang.R;
import com.melnodex.tuanzhang.base.http.HttpErrorHandler;
import com.melnodex.tuanzhang.base.upgrade.UpgradeNotifier;
import com.valdanor.pinduoduo.appcontext.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Real-name dialogs for the HTTP error codes, and the debug settings when the debug app is absent. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDialogsAndDebugConfigTest {

    private static Activity activity() {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        return activity;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void realNameCodesShowTheirDialogs() {
        Activity activity = activity();
        HttpErrorHandler handler = new HttpErrorHandler();

        handler.handleErrorCode(activity, 54010);
        Dialog needAuth = ShadowDialog.getLatestDialog();
        assertNotNull(needAuth);
        assertTrue(needAuth.isShowing());
        assertEquals(activity.getString(R.string.auth_required_message), text(needAuth, R.id.dialog_message_text));
        assertEquals(activity.getString(R.string.auth_required_positive), text(needAuth, R.id.dialog_negative_button));

        handler.handleErrorCode(activity, 54012);
        Dialog verifying = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.auth_verifying_message), text(verifying, R.id.dialog_message_text));
        assertEquals(View.GONE, verifying.findViewById(R.id.dialog_positive_button).getVisibility());
        verifying.findViewById(R.id.dialog_negative_button).performClick();
        assertFalse(verifying.isShowing());

        int shown = ShadowDialog.getShownDialogs().size();
        handler.handleErrorCode(activity, 500);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void debugSettingsKeepTheirDefaultsWithoutTheDebugApp() {
        DebugConfigApi.init(RuntimeEnvironment.getApplication());
        assertFalse(DebugConfigApi.isReady());
        assertEquals(0, DebugConfigApi.getServerType());
        assertTrue(DebugConfigApi.isSwitchToX5Kernel());
        assertFalse(DebugConfigApi.isKeepLogin());
        assertFalse(DebugConfigApi.isSwitchToHttp());
    }
    @Test
    public void forcedUpdateNoticeCannotBeDismissed() {
        Activity activity = activity();
        boolean enabled = UpgradeNotifier.noticeEnabled;
        try {
            UpgradeNotifier.noticeEnabled = false;
            assertFalse(UpgradeNotifier.showUpgradeNotice(activity));
            UpgradeNotifier.noticeEnabled = true;
            assertTrue(UpgradeNotifier.showUpgradeNotice(activity));
        } finally {
            UpgradeNotifier.noticeEnabled = enabled;
        }
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("app升级通知", text(notice, R.id.dialog_title_text));
        assertEquals(View.GONE, notice.findViewById(R.id.dialog_negative_button).getVisibility());
        notice.onBackPressed();
        assertTrue(notice.isShowing());
    }
}
