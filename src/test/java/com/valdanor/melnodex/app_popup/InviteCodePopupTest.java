package com.valdanor.melnodex.app_popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.melnodex.api.UserProtocolHelper;
import com.melnodex.tuanzhang.features.ApiServer;
import com.melnodex.tuanzhang.features.Screens;
import com.melnodex.tuanzhang.login.LoginServiceHelper;
import com.melnodex.tuanzhang.storage.SessionStore;
import com.valdanor.melnodex.app_popup.invite.InviteCodeManager;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InviteCodePopupTest {
    private static final String POP_WINDOW = "/api/jinbao/h5_auth/app/pop_window";
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = new ApiServer().route(POP_WINDOW, "pop_window_activity").start();
    }

    @After
    public void tearDown() throws Exception {
        api.stop();
        // The sign-in does not leak into later tests in the same sandbox (the personal tab expects a visitor).
        LoginServiceHelper.logout();
    }

    @Test
    public void inviteCodeFromTheClipboardBringsUpTheActivityPopup() {
        Application app = ApplicationProvider.getApplicationContext();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // a logged-in C-side user who has agreed to the protocol
        SessionStore.INSTANCE.setToken("token-1");
        SessionStore.INSTANCE.setUserRole(0);
        UserProtocolHelper.userAgree();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "$INV123$"));

        InviteCodeManager.getInstance().onAppFront();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        RecordedRequest request = api.find(POP_WINDOW);
        assertNotNull(request);
        assertTrue(request.getBody().readUtf8().contains("\"inviteCode\":\"$INV123$\""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("新人专享", ((TextView) dialog.findViewById(R.id.app_popup_dialog_title)).getText().toString());
        assertEquals("去看看", ((TextView) dialog.findViewById(R.id.app_popup_dialog_confirm)).getText().toString());
        // the code is kept for the session and taken off the clipboard
        assertEquals("$INV123$", InviteCodeManager.getInstance().getStoredInviteCode());
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aStoredCodeLeavesOtherCopiedTextOnTheClipboard() {
        Application app = ApplicationProvider.getApplicationContext();
        Robolectric.buildActivity(FragmentActivity.class).setup();
        SessionStore.INSTANCE.setToken("token-1");
        SessionStore.INSTANCE.setUserRole(0);
        UserProtocolHelper.userAgree();
        InviteCodeManager.getInstance().saveInviteCode("$INV123$");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "see you at six"));

        InviteCodeManager.getInstance().onAppFront();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("see you at six", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
