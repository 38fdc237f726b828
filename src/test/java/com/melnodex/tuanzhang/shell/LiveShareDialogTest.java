package com.melnodex.tuanzhang.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.melnodex.api.UserProtocolHelper;
import com.melnodex.tuanzhang.base.fragment.BaseFragment;
import com.melnodex.tuanzhang.entity.title.LiveSection;
import com.melnodex.tuanzhang.webframe.WebFrameResources;
import com.melnodex.tuanzhang.widget.LiveShareDialog;
import com.valdanor.pinduoduo.appcontext.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The live room's share sheet shows the room and copies its link. */
@RunWith(RobolectricTestRunner.class)
public class LiveShareDialogTest {

    @Test
    public void copyLinkPutsTheRoomUrlOnTheClipboard() throws InterruptedException {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        // The clipboard is written only after the user's consent.
        UserProtocolHelper.userAgree();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BaseFragment host = new BaseFragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();

        LiveSection section = new Gson().fromJson("{\"liveRoomTitle\":\"Room 8\",\"liveRoomSubTitle\":\"Live now\","
                + "\"wechatShare\":{\"title\":\"t\",\"userName\":\"gh_1\",\"path\":\"pages/live\"},"
                + "\"copyUrlShare\":{\"liveRoomUrl\":\"https://m.test-pages.example/live/8\"}}", LiveSection.class);
        LiveShareDialog dialog = new LiveShareDialog(host);
        dialog.bindSection(section);
        dialog.show(activity.getSupportFragmentManager(), "live_share");
        ShadowLooper.idleMainLooper();

        assertTrue(dialog.getDialog().isShowing());
        TextView title = dialog.getDialog().findViewById(WebFrameResources.IdRes.title);
        assertEquals("Room 8", title.getText().toString());
        dialog.getDialog().findViewById(WebFrameResources.IdRes.copyUrlShare).performClick();
        ShadowLooper.idleMainLooper();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://m.test-pages.example/live/8", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(dialog.isAdded());
        // The copy shows a toast; leaves no two-second gap behind for the next test's toast.
        Thread.sleep(2100);
    }

    /** The sheet comes back with its room when its screen is recreated (a rotation). */
    @Test
    public void sheetKeepsItsRoomWhenTheScreenIsRecreated() {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        BaseFragment host = new BaseFragment();
        screen.get().getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        LiveShareDialog dialog = new LiveShareDialog(host);
        dialog.bindSection(new Gson().fromJson("{\"liveRoomTitle\":\"Room 8\",\"wechatShare\":{\"userName\":\"gh_1\"},"
                + "\"copyUrlShare\":{\"liveRoomUrl\":\"https://m.test-pages.example/live/8\"}}", LiveSection.class));
        dialog.show(screen.get().getSupportFragmentManager(), "live_share");
        ShadowLooper.idleMainLooper();

        screen.recreate();
        ShadowLooper.idleMainLooper();
        LiveShareDialog recreated = (LiveShareDialog) screen.get().getSupportFragmentManager().findFragmentByTag("live_share");
        TextView title = recreated.getDialog().findViewById(WebFrameResources.IdRes.title);
        assertEquals("Room 8", title.getText().toString());
    }

    @Test
    public void copyLinkOfARoomWithoutShareBlocksKeepsTheSheetOpen() throws InterruptedException {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BaseFragment host = new BaseFragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();

        LiveShareDialog dialog = new LiveShareDialog(host);
        dialog.bindSection(new Gson().fromJson("{\"liveRoomTitle\":\"Room 9\"}", LiveSection.class));
        dialog.show(activity.getSupportFragmentManager(), "live_share");
        ShadowLooper.idleMainLooper();

        // nothing was bound, so the copy fails with a toast instead of closing the sheet
        dialog.getDialog().findViewById(WebFrameResources.IdRes.copyUrlShare).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isAdded());
        Thread.sleep(2100);
    }
}
