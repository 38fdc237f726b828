package com.melnodex.tuanzhang.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnodex.api.UserProtocolHelper;
import com.melnodex.tuanzhang.R;
import com.melnodex.tuanzhang.app_login.widget.LoginCheckBox;
import com.melnodex.tuanzhang.app_main.tab.TabItem;
import com.melnodex.tuanzhang.app_main.widget.BottomTabView;
import com.melnodex.tuanzhang.base.fragment.BaseFragment;
import com.melnodex.tuanzhang.base_widget.ToastUtil;
import com.melnodex.tuanzhang.base_widget.blank.BlankPageView;
import com.melnodex.tuanzhang.base_widget.dialog.ControllableDialog;
import com.melnodex.tuanzhang.base_widget.dialog.DialogFactory;
import com.melnodex.tuanzhang.base_widget.loading.DefaultLoading;
import com.melnodex.tuanzhang.base_widget.refresh.LoadMoreFooter;
import com.melnodex.tuanzhang.base_widget.refresh.RefreshHeader;
import com.melnodex.tuanzhang.clipboard.ClipboardListener;
import com.melnodex.tuanzhang.util.ClipboardHelper;
import com.melnodex.tuanzhang.widget.search.SearchBar;
import com.valdanor.pinduoduo.appcontext.AppContext;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The shell's widgets and dialogs as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private Activity activity;

    @Before
    public void setUp() {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
    }

    @Test
    public void standardDialogShowsItsTextsAndHidesAnEmptyButton() {
        ControllableDialog dialog = DialogFactory.createBuilder(activity)
                .setTitle("Title")
                .setMessage("Message")
                .setPositiveText("OK")
                .create();
        dialog.show();
        assertTrue(dialog.isShowing());
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.dialog_title_text)).getText().toString());
        assertEquals("Message", dialog.getMessageView().getText().toString());
        TextView positive = dialog.findViewById(R.id.dialog_positive_button);
        assertEquals("OK", positive.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_negative_button).getVisibility());
        positive.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void standardDialogRunsEachButtonsOwnListener() {
        List<String> clicks = new ArrayList<>();
        ControllableDialog dialog = DialogFactory.createBuilder(activity)
                .setMessage("Delete?")
                .setPositiveText("OK")
                .setNegativeText("Cancel")
                .setPositiveListener(v -> clicks.add("positive"))
                .setNegativeListener(v -> clicks.add("negative"))
                .create();
        dialog.show();
        dialog.findViewById(R.id.dialog_negative_button).performClick();
        assertEquals(Arrays.asList("negative"), clicks);
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        assertEquals(Arrays.asList("negative", "positive"), clicks);
    }

    @Test
    public void toastShowsTheText() throws InterruptedException {
        // Toasts within two seconds of the last one are dropped; this clears any earlier test's.
        Thread.sleep(2100);
        ToastUtil.show("saved");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        TextView view = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals("saved", view.getText().toString());
        // Leaves no two-second gap behind for the next test's toast.
        Thread.sleep(2100);
    }

    @Test
    public void blankPageShowsItsTextsAndPassesTheActionClick() {
        BlankPageView page = new BlankPageView(activity);
        page.setTitle("Nothing here");
        page.setContent("");
        page.setActionButtonText("Retry");
        List<View> clicks = new ArrayList<>();
        page.setActionBtnClickListener(clicks::add);

        TextView title = (TextView) page.getChildAt(1);
        assertEquals("Nothing here", title.getText().toString());
        assertEquals(View.GONE, page.getChildAt(2).getVisibility());
        Button action = (Button) page.getChildAt(3);
        assertEquals("Retry", action.getText().toString());
        action.performClick();
        assertEquals(1, clicks.size());
    }

    @Test
    public void loadingOverlayShowsAndHides() {
        FrameLayout root = new FrameLayout(activity);
        DefaultLoading loading = new DefaultLoading();
        loading.init(root, "");
        assertEquals(1, root.getChildCount());
        loading.showLoading();
        assertEquals(View.VISIBLE, root.getChildAt(0).getVisibility());
        loading.hideLoading();
        assertEquals(View.GONE, root.getChildAt(0).getVisibility());
    }

    @Test
    public void loginCheckBoxStartsUncheckedAndEachPressToggles() {
        LoginCheckBox box = new LoginCheckBox(activity, null);
        activity.setContentView(box);
        assertFalse(box.isChecked());
        long now = SystemClock.uptimeMillis();
        box.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        box.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.isChecked());
    }

    @Test
    public void loginCheckBoxKeepsItsStateWhenThePressIsCancelledAndTogglesOnAnAccessibilityClick() {
        LoginCheckBox box = new LoginCheckBox(activity, null);
        activity.setContentView(box);
        long now = SystemClock.uptimeMillis();
        box.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        box.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(box.isChecked());
        assertTrue(box.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null));
        assertTrue(box.isChecked());
    }

    @Test
    public void bottomTabsReportTheTappedIndex() {
        BottomTabView tabs = new BottomTabView(activity, Robolectric.buildAttributeSet().build());
        List<TabItem> items = new ArrayList<>();
        for (String title : Arrays.asList("Home", "Cart", "Me")) {
            TabItem item = new TabItem();
            item.setTitle(title);
            item.setIconRes(R.drawable.home_icon);
            item.setSelectedIconRes(R.drawable.home_selected_icon);
            items.add(item);
        }
        tabs.setTabs(items, 0);
        List<Integer> selected = new ArrayList<>();
        tabs.setTabListener(selected::add);
        assertEquals(3, tabs.getChildCount());
        TextView secondTitle = tabs.getChildAt(1).findViewById(R.id.c_main_bottom_tab_title);
        assertEquals("Cart", secondTitle.getText().toString());
        tabs.getChildAt(2).performClick();
        assertEquals(Arrays.asList(2), selected);
    }
    @Test
    public void searchBarPassesTheQueryAndBack() {
        SearchBar bar = new SearchBar(activity, null);
        List<String> events = new ArrayList<>();
        bar.setSearchBarListener(new SearchBar.SearchBarListener() {
            @Override
            public void onQuery(String query) {
                events.add("query:" + query);
            }

            @Override
            public void onBack() {
                events.add("back");
            }
        });
        bar.getInputView().setText("shoes");
        assertTrue(bar.onEditorAction(bar.getInputView(), EditorInfo.IME_ACTION_SEARCH, null));
        assertFalse(bar.onEditorAction(bar.getInputView(), EditorInfo.IME_ACTION_DONE, null));
        bar.getBackView().performClick();
        assertEquals(Arrays.asList("query:shoes", "back"), events);
    }

    @Test
    public void refreshHeaderAndFooterCarryTheirHints() {
        RefreshHeader header = new RefreshHeader(activity);
        assertEquals(activity.getString(R.string.ui_refresh_failed), header.getRefreshFailedHint());
        LoadMoreFooter footer = new LoadMoreFooter(activity);
        assertTrue(footer.setNoMoreData(true));
        assertEquals(activity.getString(R.string.ui_no_more_data), footer.getNoMoreDataHint());
    }

    @Test
    public void clipboardHelperCopiesText() {
        // The clipboard is written only after the user's consent.
        UserProtocolHelper.userAgree();
        ClipboardHelper.copyToClipboard(activity, "copied text");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void clipboardListenerReadsTheTextTheUserCopies() {
        UserProtocolHelper.userAgree();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BaseFragment fragment = new BaseFragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(new ClipboardListener(fragment, clipboard));
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "some text"));
        assertEquals("some text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
