package com.melnodex.tuanzhang.web;

import static com.melnodex.tuanzhang.web.WebPageTest.answer;
import static com.melnodex.tuanzhang.web.WebPageTest.call;
import static com.melnodex.tuanzhang.web.WebPageTest.open;
import static com.melnodex.tuanzhang.web.WebPageTest.page;
import static com.melnodex.tuanzhang.web.WebPageTest.shadow;
import static com.melnodex.tuanzhang.web.WebPageTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melnodex.tuanzhang.MaskPageActivity;
import com.melnodex.tuanzhang.PageActivity;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.jsapi.setNavigationSearchBar.SearchBarFragment;
import com.melnodex.tuanzhang.share.fragment.ShareFragmentV4;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.melnodex.tuanzhang.share.view.ShareDialog;
import com.melnodex.tuanzhang.share.view.ShareGuideDialog;
import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.webframe.TestInfoFragment;
import com.melnodex.tuanzhang.webframe.UserInfoFragment;
import com.melnodex.tuanzhang.webframe.WebFrameResources;
import com.melnodex.tuanzhang.webframe.WebPageFragment;
import com.melnodex.tuanzhang.webview.PageWebView;
import com.melnodex.tuanzhang.widget.search.SearchBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.HashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The screens the web container opens by route: search bar, share page, debug page. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private static Intent nextStarted() {
        Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    @Test
    public void searchBarQueryReturnsToThePageAndIsRemembered() throws Exception {
        WebPageFragment page = page(open(new RouteRequest2("web", null, WebPageTest.URL)).get());
        PageWebView webView = webView(page);
        Object bridge = shadow(webView).getJavascriptInterface("JSApiService");
        Method invoke = bridge.getClass().getMethod("invoke", String.class, String.class);
        invoke.invoke(bridge, "setNavigationSearchBar",
                "{\"identifier\":3,\"request\":{\"placeholder\":\"Find goods\",\"group\":\"goods\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        SearchBar bar = page.getView().findViewById(com.melnodex.tuanzhang.webframe.R.id.search_bar);
        assertEquals("Find goods", bar.getInputView().getHint().toString());

        bar.getInputView().performClick();
        PageActivity searchPage = Robolectric.buildActivity(PageActivity.class, nextStarted()).setup().get();
        Fragment search = searchPage.getSupportFragmentManager().findFragmentById(com.melnodex.tuanzhang.R.id.fragment_container);
        assertTrue(search instanceof SearchBarFragment);
        SearchBar searchBar = search.getView().findViewById(com.melnodex.tuanzhang.webframe.R.id.search_bar);
        EditText input = searchBar.getInputView();
        input.setText("shoes");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject reply = answer(shadow(webView).getLastEvaluatedJavascript());
        assertEquals(3, reply.getLong("identifier"));
        assertEquals("shoes", reply.getJSONObject("response").getString("query"));
        assertEquals("shoes", page.getSearchQuery());

        // the remembered term, tapped on the next visit, returns to the page whatever the box holds
        bar.getInputView().performClick();
        search = Robolectric.buildActivity(PageActivity.class, nextStarted()).setup().get()
                .getSupportFragmentManager().findFragmentById(com.melnodex.tuanzhang.R.id.fragment_container);
        ((SearchBar) search.getView().findViewById(com.melnodex.tuanzhang.webframe.R.id.search_bar)).getInputView().setText("hat");
        TextView remembered = (TextView) ((ViewGroup) search.getView().findViewById(
                com.melnodex.tuanzhang.webframe.R.id.search_history_list)).getChildAt(0);
        assertEquals("shoes", remembered.getText().toString());
        remembered.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("shoes", page.getSearchQuery());
    }

    @Test
    public void shareImageShowsTheShareDialogOverThePage() throws Exception {
        WebPageFragment page = page(open(new RouteRequest2("web", null, WebPageTest.URL)).get());
        Object bridge = shadow(webView(page)).getJavascriptInterface("JSApiService");
        bridge.getClass().getMethod("invoke", String.class, String.class).invoke(bridge, "shareImage",
                "{\"identifier\":4,\"request\":{\"sharedText\":\"Look\",\"urls\":[\"https://img.example/a.jpg\"]}}");
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = page.getChildFragmentManager().findFragmentByTag("ShareDialog");
        assertTrue(String.valueOf(dialog), dialog instanceof ShareDialog);
        assertNotNull(dialog.getView().findViewById(com.melnodex.tuanzhang.share.R.id.share_wx_friend));
    }

    /** The share sheet comes back when its screen is recreated (a rotation), and a share closes it. */
    @Test
    public void shareDialogComesBackWhenTheScreenIsRecreated() throws Exception {
        ActivityController<PageActivity> screen = open(new RouteRequest2("web", null, WebPageTest.URL));
        Object bridge = shadow(webView(page(screen.get()))).getJavascriptInterface("JSApiService");
        bridge.getClass().getMethod("invoke", String.class, String.class).invoke(bridge, "shareImage",
                "{\"identifier\":4,\"request\":{\"sharedText\":\"Look\",\"urls\":[\"https://img.example/a.jpg\"]}}");
        shadowOf(Looper.getMainLooper()).idle();

        screen.recreate();
        Fragment dialog = page(screen.get()).getChildFragmentManager().findFragmentByTag("ShareDialog");
        assertTrue(String.valueOf(dialog), dialog instanceof ShareDialog);
        dialog.getView().findViewById(com.melnodex.tuanzhang.share.R.id.share_wx_friend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page(screen.get()).getChildFragmentManager().findFragmentByTag("ShareDialog"));
    }

    /** Idles the main looper until done holds, for at most five seconds. */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void shareScreenShowsEachMaterialsTextAndSavesTheSelectedGoodsImagesForMoments() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().endsWith(".jpg")) {
                    return new MockResponse().setBody("jpeg");
                }
                if (request.getPath().endsWith("/coupon/generate_url")) {
                    String image = "http://127.0.0.1:" + request.getRequestUrl().port() + "/g";
                    return new MockResponse().setBody("{\"success\":true,\"result\":{\"shortUrl\":\"https://s.test/1\",\"goodsDetail\":"
                            + "{\"goodsName\":\"Mug\",\"hasCoupon\":false,\"minNormalPrice\":1000,\"minGroupPrice\":800,"
                            + "\"goodsGalleryUrls\":[\"" + image + "1.jpg\",\"" + image + "2.jpg\"]},"
                            + "\"materialInfo\":{\"textVOList\":[{\"text\":\"Half price today\",\"source\":2}]}}}");
                }
                return new MockResponse().setBody("{\"success\":false}");
            }
        });
        server.start();
        System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());
        HostConfig.setEnvironment(true, true);
        try {
            Bundle params = new Bundle();
            params.putLong("goodsId", 42L);
            params.putSerializable("shareExt", new HashMap<String, String>());
            PageActivity activity = open(new RouteRequest2("share", params, null)).get();
            Fragment found = activity.getSupportFragmentManager().findFragmentById(com.melnodex.tuanzhang.R.id.fragment_container);
            assertTrue(found instanceof ShareFragmentV4);
            ShareFragmentV4 share = (ShareFragmentV4) found;
            assertEquals(42L, share.getGoodsId());
            idleUntil(() -> share.getCheckItems().size() == 2);

            // the second text, the material's, as its row shows it and as a copy takes it
            RecyclerView texts = share.getView().findViewById(com.melnodex.tuanzhang.share.R.id.app_share_share_text_view);
            idleUntil(() -> texts.getAdapter() != null && texts.getAdapter().getItemCount() == 2);
            RecyclerView.Adapter adapter = texts.getAdapter();
            RecyclerView.ViewHolder row = adapter.createViewHolder(texts, adapter.getItemViewType(1));
            adapter.bindViewHolder(row, 1);
            String shown = ((TextView) row.itemView.findViewById(com.melnodex.tuanzhang.share.R.id.shareTextText)).getText().toString();
            assertTrue(shown, shown.startsWith("Half price today\n"));
            assertTrue(shown, shown.endsWith("https://s.test/1"));

            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            share.getView().findViewById(com.melnodex.tuanzhang.share.R.id.app_share_share_pic_select_all_btn).performClick();
            share.getView().findViewById(com.melnodex.tuanzhang.share.R.id.app_share_btn_wechat_moments).performClick();
            idleUntil(() -> share.getParentFragmentManager().findFragmentByTag("dialogFragment") instanceof ShareGuideDialog);
        } finally {
            System.clearProperty("tz.test.host");
            server.shutdown();
        }
    }

    /**
     * Invokes name on webView's bridge, then runs the main looper one task at a time until
     * answerOn shows the answer with the given identifier (other scripts may follow it).
     */
    private static JSONObject invokeThenAwait(PageWebView webView, String name, String json, PageWebView answerOn, long id) throws Exception {
        Object bridge = shadow(webView).getJavascriptInterface("JSApiService");
        bridge.getClass().getMethod("invoke", String.class, String.class).invoke(bridge, name, json);
        for (int i = 0; i < 200; i++) {
            String script = shadow(answerOn).getLastEvaluatedJavascript();
            if (script != null && script.contains("onJsApiResponse") && answer(script).getLong("identifier") == id) {
                return answer(script);
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return null;
    }

    @Test
    public void highLayerPageOpensOverThePageAndReportsLoadedThenDismissed() throws Exception {
        PageWebView opener = webView(page(open(new RouteRequest2("web", null, WebPageTest.URL)).get()));
        call(opener, "launchHighlayerPage", "{\"identifier\":11,\"request\":{\"pageUrl\":\"https://m.test-pages.example/popup.html\"}}");
        Intent mask = nextStarted();
        assertEquals(MaskPageActivity.class.getName(), mask.getComponent().getClassName());
        ActivityController<MaskPageActivity> overlayPage = Robolectric.buildActivity(MaskPageActivity.class, mask).setup();
        // translucent, so the opener shows through the page's cleared backgrounds
        assertTrue(overlayPage.get().getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        PageWebView overlay = webView(page(overlayPage.get()));
        assertTrue(shadow(overlay).getLastLoadedUrl().startsWith("https://m.test-pages.example/popup.html"));

        JSONObject loaded = invokeThenAwait(overlay, "highlayerPageLoaded", "{\"identifier\":1,\"request\":{}}", opener, 11);
        assertTrue(loaded.getJSONObject("response").getBoolean("pageLoaded"));

        call(overlay, "highlayerPageDismiss", "{\"identifier\":2,\"request\":{}}");
        assertTrue(overlayPage.get().isFinishing());
    }

    @Test
    public void newShareGoodsOpensTheShareScreenAndAnswersWhenItCloses() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"success\":false}");
            }
        });
        server.start();
        System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());
        HostConfig.setEnvironment(true, true);
        try {
            PageWebView opener = webView(page(open(new RouteRequest2("web", null, WebPageTest.URL)).get()));
            call(opener, "newShareGoods", "{\"identifier\":21,\"request\":{\"goodsId\":42,\"ext\":{\"pid\":\"p1\"}}}");
            ActivityController<PageActivity> sharePage = Robolectric.buildActivity(PageActivity.class, nextStarted()).setup();
            ShareFragmentV4 share = (ShareFragmentV4) sharePage.get().getSupportFragmentManager()
                    .findFragmentById(com.melnodex.tuanzhang.R.id.fragment_container);
            assertEquals(42L, share.getGoodsId());
            sharePage.pause().stop();
            JSONObject reply = answer(shadow(opener).getLastEvaluatedJavascript());
            assertEquals(21, reply.getLong("identifier"));
            assertTrue(reply.getBoolean("success"));
        } finally {
            System.clearProperty("tz.test.host");
            server.shutdown();
        }
    }

    @Test
    public void debugPagesShowTheUserAndOpenTheIndex() {
        PageActivity activity = open(new RouteRequest2("test", null, null)).get();
        Fragment debug = activity.getSupportFragmentManager().findFragmentById(com.melnodex.tuanzhang.R.id.fragment_container);
        assertTrue(debug instanceof TestInfoFragment);
        TextView info = debug.getView().findViewById(WebFrameResources.IdRes.tvUserInfo);
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("uid:"));

        PageActivity userPage = open(new RouteRequest2("test_user", null, null)).get();
        Fragment user = userPage.getSupportFragmentManager().findFragmentById(com.melnodex.tuanzhang.R.id.fragment_container);
        assertTrue(user instanceof UserInfoFragment);
        TextView userInfo = user.getView().findViewById(WebFrameResources.IdRes.tvUserInfo);
        assertEquals(PddApp.get().getUserInfo().split("\n")[0], userInfo.getText().toString().split("\n")[0]);
        user.getView().findViewById(WebFrameResources.IdRes.btnOpenIndex).performClick();
        RouteRequest2 index = nextStarted().getParcelableExtra("RouterParams");
        assertEquals("web", index.getType());
        assertTrue(index.getUrl(), index.getUrl().contains("/index.html"));
    }
}
