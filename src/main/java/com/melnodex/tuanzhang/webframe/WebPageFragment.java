/*
 * Hosts a web page in a fragment and connects it to the app's navigation, title bar, search bar,
 * file picking and lifecycle events. Route arguments read in onCreate set the page style, title,
 * toolbar and button options, and onCreateView then builds the web view, injects the JS bridges
 * and loads the URL. The web view callback decides which links stay in the page, go to native
 * screens or load again with extra query parameters, and it starts an image pick whose result
 * comes back through onActivityResult. Native events reach the page as calls to
 * window.onNativeEvent, and high-layer pages report loading and dismissal back to the code that
 * launched them.
 */
package com.melnodex.tuanzhang.webframe;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnero.DebugConfigApi;
import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.base.fragment.BaseFragment;
import com.melnodex.tuanzhang.base.lifecycle.AppLifecycleListener;
import com.melnodex.tuanzhang.base.lifecycle.AppLifecycleManager;
import com.melnodex.tuanzhang.base.lifecycle.AppStateAdapter;
import com.melnodex.tuanzhang.base.redirect.UrlRedirector;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.base.router.Router2;
import com.melnodex.tuanzhang.base.storage.TzAbConstants;
import com.melnodex.tuanzhang.bridge.BooleanCallback;
import com.melnodex.tuanzhang.bridge.JSApiService;
import com.melnodex.tuanzhang.callback.VoidCallback;
import com.melnodex.tuanzhang.entity.title.ClickCallback;
import com.melnodex.tuanzhang.entity.title.RightBtnInfo;
import com.melnodex.tuanzhang.jsapi.launchHighlayerPage.HighLayerCallbackStore;
import com.melnodex.tuanzhang.jsapi.launchHighlayerPage.HighLayerLaunchCallback;
import com.melnodex.tuanzhang.jsapi.launchHighlayerPage.HighLayerPageDismissReq;
import com.melnodex.tuanzhang.jsapi.launchHighlayerPage.LaunchHighLayerPageReq;
import com.melnodex.tuanzhang.jsapi.setNaviRightButtons.ButtonConfigInfo;
import com.melnodex.tuanzhang.jsapi.setNavigationSearchBar.JSApiSearchBarCallback;
import com.melnodex.tuanzhang.jsapi.setNavigationSearchBar.JSApiSearchBarReq;
import com.melnodex.tuanzhang.login.LoginServiceHelper;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.melnodex.tuanzhang.util.LoginCookieManager;
import com.melnodex.tuanzhang.webframe.helper.ActivityResultCallback;
import com.melnodex.tuanzhang.webframe.helper.ActivityResultDispatcher;
import com.melnodex.tuanzhang.webframe.helper.CouponUrlChecker;
import com.melnodex.tuanzhang.webframe.helper.WebPageTrackHelper;
import com.melnodex.tuanzhang.webframe.helper.WeakCallbackRegistry;
import com.melnodex.tuanzhang.webframe.mask.HighLayerManager;
import com.melnodex.tuanzhang.webframe.jsbridge.JsBridge;
import com.melnodex.tuanzhang.webframe.listener.PageLoadListener;
import com.melnodex.tuanzhang.webframe.title.TitleBarHolder;
import com.melnodex.tuanzhang.webview.PageWebView;
import com.melnodex.tuanzhang.webview.PageWebViewCallback;
import com.melnodex.tuanzhang.widget.ToolBar;
import com.melnodex.tuanzhang.widget.search.SearchBar;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.lifecycle2.ActivityTracker;
import com.valdanor.router.Router;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment around a PageWebView; most setters act on views built in onCreateView, so setters that
 * only store a field (back button, tab bar callback, background drawable) must run before the view
 * is created to have any effect.
 */
public class WebPageFragment extends BaseFragment {
    private static final int PAGE_STYLE_NORMAL = 0;
    private static final int PAGE_STYLE_HIGH_LAYER = 1;
    private static final String TAG = "WebPageFragment";
    private static final int REQUEST_CODE = 10000;
    private static final int PAGE_MODE_WEB_PAGE = 0;
    private static final int PAGE_MODE_SEARCH = 1;
    /**
     * Tracks show and hide events for page tracking; fed by onSupportVisible and
     * onSupportInvisible.
     */
    private final WebPageTrackHelper visibilityTracker = new WebPageTrackHelper();
    /**
     * Holds callbacks registered by startActivityForResultWithCallback and receives every activity
     * result when uploads are enabled.
     */
    private final ActivityResultDispatcher activityResultDispatcher = new ActivityResultDispatcher();
    private ToolBar toolBar;
    private PageWebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private TitleBarHolder navigationBinder;
    private ImageView backgroundImageView;
    /**
     * Starts empty so hasUrl is false until a route or loadPage sets it.
     */
    private String url = "";
    private String title;
    private PageTabBar tabBar;
    /**
     * These flags are read once in inflateLayout or onViewCreated, so later changes do not update
     * an existing view.
     */
    private boolean showToolBar = true;
    private boolean showBackButton = true;
    /**
     * True lets titles reported by the page replace the toolbar title; an explicit title turns it
     * off for good.
     */
    private boolean webTitleEnabled = true;
    private boolean refreshEnabled = true;
    private boolean showStatusBar = true;
    private RightBtnInfo rightBtnInfo;
    /**
     * Switches to PAGE_MODE_SEARCH in showSearchBar and nothing switches it back, so title and
     * toolbar setters are ignored from then on.
     */
    private int pageMode = PAGE_MODE_WEB_PAGE;
    /**
     * Set from route params; only PAGE_STYLE_HIGH_LAYER creates highLayerPageController, which the
     * high-layer methods below use.
     */
    private int pageStyle = PAGE_STYLE_NORMAL;
    private JSApiService jsApiBridge;
    private BooleanCallback tabBarCallback;
    private HighLayerManager highLayerPageController;
    /**
     * Read once when the fragment is built; when false, launches with callbacks are skipped and no
     * result is dispatched to them.
     */
    private boolean uploadEnabled = AbTestManager.getInstance().isFlowControl("ab_allow_uplaod_21100", true);
    /**
     * Forwards app background and foreground changes to the page; registered in onCreateView and
     * removed in onDestroyView.
     */
    private AppLifecycleListener lifecycleListener = new AppStateAdapter() {
        @Override
        public void onAppBackground() {
            dispatchLifeCycleChange(false);
        }

        @Override
        public void onAppForeground() {
            dispatchLifeCycleChange(true);
        }
    };
    /**
     * Tap counter and time of the first tap in the current run, used by handleTitleTaps.
     */
    private int titleTapCount = 0;
    private long firstTitleTapTime = 0;
    private VoidCallback pageEventHandler;
    private int tabIndex;
    /**
     * Pending upload callbacks from the older and newer file chooser APIs; each is set before the
     * picker opens and cleared once answered.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Web view events: loading progress, link routing, file choosing and title changes.
     */
    private PageWebViewCallback webViewListener = new PageWebViewCallback() {
        @Override
        public void onPageFinished(String url) {
            // Ends the pull-to-refresh spinner started by reloadPage or a swipe, then hides the
            // loading view and injects the style that hides the go-to-app buttons.
            refreshLayout.setRefreshing(false);
            showLoading(false);
            hideGoToAppButtons();
        }

        @Override
        public void onProgressChanged(int progress) {
            // From 80 on, the loading view is dropped even though the bar may still move; for
            // example 85 hides loading and sets the bar to 85.
            if (progress >= 80) {
                showLoading(false);
            }
            // Values up to 1 and from 99 on hide the bar; values between only set progress, so for
            // example 50 sets the bar to 50 and never changes visibility.
            if (progress <= 1) {
                progressBar.setVisibility(View.GONE);
            } else if (progress >= 99) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setProgress(progress);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final String url) {
            if (TextUtils.isEmpty(url)) return false;
            final Uri uri = Uri.parse(url);
            if (isSamePageLink(uri)) {
                return true;
            } else if (isLoginUrl(uri)) {
                LoginServiceHelper.logout();
                LoginServiceHelper.login(requireActivity());
                return true;
            } else if (url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("shopapp://")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Logger2.info(TAG, "shouldOverrideUrlLoading:" + url);
                }
                return true;
            } else if (("https://mp.weixin.qq.com/mp/profile_ext?action=home&__biz=YOUR_BIZ_ID&subscene=0#wechat_redirect").equals(url)) {
                return true;
            } else if (isHomePageUrl(url)) {
                Bundle bundle = new Bundle();
                bundle.putInt("target_index", 0);
                Router.build("MainActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .with(bundle)
                        .go(WebPageFragment.this);
                return true;
            } else {
                String path = uri.getPath();
                // Order pages are loaded again inside this web view with three extra query
                // parameters, for example /order.html?a=1 becomes
                // /order.html?a=1&_x_order_no_launch=1&_x_order_no_guide_download=1&_x_no_nav=1.
                if (TextUtils.equals(path, "/csr/orders.html")
                        || TextUtils.equals(path, "/csr/order.html")
                        || TextUtils.equals(path, "/orders.html")
                        || TextUtils.equals(path, "/order.html")) {
                    Uri newUri = uri.buildUpon()
                            .appendQueryParameter("_x_order_no_launch", "1")
                            .appendQueryParameter("_x_order_no_guide_download", "1")
                            .appendQueryParameter("_x_no_nav", "1")
                            .build();
                    if (HostConfig.isDebugMode()) {
                        webView.loadUrl(newUri.toString(), extraHeaders);
                    } else {
                        webView.loadUrl(newUri.toString());
                    }
                    return true;
                } else if (UrlRedirector.INSTANCE.hasRedirect(path)) {
                    String redirectedUrl = UrlRedirector.INSTANCE.redirect(url);
                    if (HostConfig.isDebugMode()) {
                        webView.loadUrl(redirectedUrl, extraHeaders);
                    } else {
                        webView.loadUrl(redirectedUrl);
                    }
                    return true;
                }
                return false;
            }
        }

        @Override
        public void onPageStarted(String url) {

        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            super.openFileChooser(uploadMsg, acceptType, capture);
            uploadMessage = uploadMsg;
            if (acceptType.startsWith("image")) {
                openImagePicker();
            } else {
                uploadMessage = null;
                uploadMsg.onReceiveValue(null);
            }
        }

        @Override
        public void openFileChooserLegacy(ValueCallback uploadMsg, String acceptType) {
            super.openFileChooserLegacy(uploadMsg, acceptType);
            uploadMessage = uploadMsg;
            if (acceptType.startsWith("image")) {
                openImagePicker();
            } else {
                uploadMessage = null;
                uploadMsg.onReceiveValue(null);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            WebPageFragment.this.filePathCallback = filePathCallback;
            // Only the first accept type decides; with none given the request is refused with
            // null.
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            String textType = acceptTypes != null && acceptTypes.length > 0 ? acceptTypes[0] : null;
            if (textType != null && textType.startsWith("image")) {
                openImagePicker();
            } else {
                WebPageFragment.this.filePathCallback = null;
                filePathCallback.onReceiveValue(null);
            }
            // Always true, since every branch either answers the callback now or keeps it for
            // onActivityResult.
            return true;
        }

        @Override
        public void onReceivedTitle(String title) {
            Logger2.info(TAG, "onReceivedTitle: %s", webTitleEnabled);
            // Skipped once a title came from the route or setPageTitle; one fixed page title is
            // shown as a different fixed title.
            if (webTitleEnabled) {
                try {
                    if (TextUtils.equals("示例商城", title)) {
                        toolBar.setTitle("示例助手");
                    } else {
                        toolBar.setTitle(title);
                    }
                } catch (Exception e) {
                    Logger2.info(TAG, e);
                }
            }
        }
    };
    /**
     * Sent with every loadUrl only while HostConfig reports debug mode.
     */
    private Map<String, String> extraHeaders = new HashMap<String, String>() {
        {
            put("X-Canary-Staging", "Staging");
        }
    };
    /**
     * Set by setBackgroundDrawableRes and drawn only by updateBackgroundImage during
     * inflateLayout.
     */
    private Drawable backgroundDrawable = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments or a RouterParams route the host activity is closed and no fields are
        // set, leaving url empty.
        Bundle args = getArguments();
        Activity activity = getActivity();
        if (args == null) {
            if (activity != null) {
                activity.finish();
            }
            return;
        }

        RouteRequest2 routeRequest = args.getParcelable("RouterParams");
        if (routeRequest == null) {
            if (activity != null) {
                activity.finish();
            }
            return;
        }

        url = routeRequest.getUrl();

        Bundle extras = routeRequest.getParams();
        if (extras != null) {
            pageStyle = extras.getInt("page_style", PAGE_STYLE_NORMAL);
            title = extras.getString("title");
            // An explicit title keeps titles reported by the page from replacing it.
            if (!TextUtils.isEmpty(title)) {
                webTitleEnabled = false;
            }

            showToolBar = extras.getBoolean("show_tool_bar", showToolBar);
            showStatusBar = extras.getBoolean("show_status_bar", showStatusBar);

            // Only overrides the default when the key is present, so a value set earlier through
            // setShowBackButton survives routes without it.
            if (extras.containsKey("show_back_button")) {
                showBackButton = extras.getBoolean("show_back_button", showBackButton);
            }
            String btnJson = extras.getString("right_btn_info");
            if (!TextUtils.isEmpty(btnJson)) {
                // The click callback was stored under the same JSON string as its key, so it can
                // be found here by that string.
                rightBtnInfo = JsonFormatUtils.fromJson(btnJson, RightBtnInfo.class);
                ClickCallback rightBtnCb = WeakCallbackRegistry.takeTitleCallback(btnJson);
                rightBtnInfo.setOnCallbackId(rightBtnCb);
            }
            refreshEnabled = extras.getBoolean("enable_refresh", refreshEnabled);

            if (pageStyle == PAGE_STYLE_HIGH_LAYER) {
                LaunchHighLayerPageReq highLayerPageReq =
                        extras.getParcelable("high_layer_config");
                // A missing config is logged and replaced by a default request so the high-layer
                // controller can still be created.
                if (highLayerPageReq == null) {
                    Logger2.error(TAG, "highLayerPageReq is null");
                    highLayerPageReq = new LaunchHighLayerPageReq("", false, 0, 5000, false);
                }
                highLayerPageController = new HighLayerManager(this, highLayerPageReq);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The listener is added here and removed in onDestroyView, matching the view's lifetime.
        AppLifecycleManager.getInstance().addCallback(lifecycleListener);
        // inflateLayout must run first: it creates webView, jsApiBridge, toolBar and
        // navigationBinder, which every later step in this method uses.
        View view = inflateLayout(inflater, container);
        setupJsBridge();
        // An empty URL loads nothing; loadPage can supply one later.
        if (!TextUtils.isEmpty(url)) {
            if (HostConfig.isDebugMode()) {
                webView.loadUrl(url, extraHeaders);
            } else {
                webView.loadUrl(url);
            }
        }
        setupRefresh();

        setPageTitle(title);
        setRightBtnInfo(rightBtnInfo);

        // The title tap shortcut is wired only when both debug switches are on.
        if (TzAbConstants.isShowDebugPageWhenDebug() && DebugConfigApi.isReady()) {
            toolBar.setOnClickListener(this::onTitleClicked);
        }

        return attachToStatusBarBackgroundLayout(view);
    }

    private void onTitleClicked(View view) {
        handleTitleTaps();
    }

    private void setupJsBridge() {
        // Lets the bridge add JS interfaces and run scripts through this web view, and sends goods
        // links it intercepts to handleGoodsUrl.
        JsBridge.injectBridge(webView.getContext(), new JsBridge.JsWebHost() {
            @Override
            public void addJsInterface(@NonNull Object object, @NonNull String name) {
                webView.addJavascriptInterface(object, name);
            }

            private void evaluateScriptCallback(@NonNull String script,
                                                @Nullable android.webkit.ValueCallback callback) {
                webView.evaluateJavascript(script, (value) -> {
                    deliverValue(callback, value);
                });
            }

            @Override
            public void executeScript(@NonNull String script,
                                      @Nullable android.webkit.ValueCallback<String> callback) {
                // Posting defers evaluation to the web view's message queue, so callers on other
                // threads do not touch the web view directly; the callback is answered only if
                // given.
                webView.post(() -> {
                    evaluateScriptCallback(script, callback);
                });
            }

            private void deliverValue(@Nullable android.webkit.ValueCallback callback,
                                      String value) {
                if (callback != null) {
                    callback.onReceiveValue(value);
                }
            }

            @Override
            public void executeScript(@NonNull String script) {
                // This form runs the script by passing it to loadUrl, with the debug headers in
                // debug mode.
                if (HostConfig.isDebugMode()) {
                    webView.loadUrl(script, extraHeaders);
                } else {
                    webView.loadUrl(script);
                }
            }
        }, (url, query) -> handleGoodsUrl(url, query));
    }

    private boolean handleGoodsUrl(@NonNull String url, @Nullable String linkType) {
        // A coupon landing URL keeps its whole query and opens as an H5 goods page, for example
        // ...?goods_id=1 becomes the H5 host plus /goods.html?goods_id=1; other URLs return false
        // so the caller handles them.
        if (CouponUrlChecker.isCouponLandingUrl(url)) {
            // 优惠券连接处理为H5路由
            Uri uri = Uri.parse(url);
            String goodsIdsQuery = uri.getQuery();
            String goodsPath = HostConfig.getInstance().getH5Url() + "/goods.html?" + goodsIdsQuery;
            RouteRequest2 routeRequest2 = new RouteRequest2("web", null, goodsPath);
            Router2.startPage(this, routeRequest2);
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setStatusBarVisibility(showStatusBar);
        // High-layer pages must let the screen below show through, so the web view and every
        // ancestor with a background are made fully transparent and pull-to-refresh is turned off.
        if (pageStyle == PAGE_STYLE_HIGH_LAYER) {
            setStatusBarBackgroundColor(Color.TRANSPARENT);

            highLayerPageController.startLoading();
            webView.setBackgroundColor(Color.TRANSPARENT);
            // setBackgroundColor just gave the web view a background drawable, so getBackground is
            // set here before its alpha is changed.
            webView.getBackground().setAlpha(0);

            ViewParent parent = webView.getParent();
            while (parent instanceof View) {
                Drawable background = ((View) parent).getBackground();
                if (background != null) background.setAlpha(0);
                parent = parent.getParent();
            }

            setRefreshEnabled(false);

        } else if (!showToolBar) {
            setStatusBarBackgroundColor(Color.WHITE);
            setStatusBarForegroundColor(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLifecycleManager.getInstance().removeCallback(lifecycleListener);
    }

    @Override
    public String getName() {
        return "WebPageFragment:" + url;
    }

    /**
     * Sends enterForeground or enterBackground to the page only when it is actually in view:
     * started for foreground, top activity for background, and the fragment not hidden.
     */
    public void dispatchLifeCycleChange(boolean isForeground) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (isForeground) {
            if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                Logger2.info(TAG, "onMessageEvent %s not started", activity);
                return;
            }
        } else {
            if (!ActivityTracker.getInstance().isTopActivity(activity)) {
                Logger2.info(TAG, "onMessageEvent %s not topActivity", activity);
                return;
            }
        }
        if (this.isHidden()) {
            Logger2.info(TAG, "onMessageEvent %s isHidden", this);
            return;
        }
        // The bridge is created in inflateLayout, so before the view exists no event is sent.
        if (jsApiBridge == null) {
            return;
        }
        String jsFunctionName = "window.onNativeEvent";
        String jsEventName = "onAppLifeCycleChange";
        JSONObject data = new JSONObject();
        StringBuilder jsonScript = new StringBuilder();
        if (isForeground) {
            Logger2.info(TAG, "EnterForeground url %s", url);
            try {
                data.put("stage", "enterForeground");
            } catch (JSONException e) {
                Logger2.warn(TAG, "onMessageEvent", e);
            }
        } else {
            Logger2.info(TAG, "EnterBackground url %s", url);
            try {
                data.put("stage", "enterBackground");
            } catch (JSONException e) {
                Logger2.warn(TAG, "onMessageEvent", e);
            }
        }
        // Builds a guarded call, for example window.onNativeEvent && window.onNativeEvent({name:
        // 'onAppLifeCycleChange', data: {"stage":"enterForeground"}}); so pages without the
        // handler do nothing.
        jsonScript.append(String.format(
                "%s && %s({name: '%s', data: %s});\n",
                jsFunctionName, jsFunctionName, jsEventName, data.toString()));
        webView.evaluateScript(jsonScript.toString());
    }

    /**
     * Tells the page its tab was tapped once, using the same guarded window.onNativeEvent call
     * with empty data; does nothing before the web view exists.
     */
    public void dispatchTabBarClick() {
        if (webView != null) {
            String jsFunctionName = "window.onNativeEvent";
            String jsEventName = "onTabBarSingleClick";
            StringBuilder jsonScript = new StringBuilder();
            jsonScript.append(String.format("%s && %s({name: '%s', data: {}});\n",
                    jsFunctionName, jsFunctionName, jsEventName));
            webView.evaluateScript(jsonScript.toString());
        }
    }

    private View inflateLayout(LayoutInflater inflater, @Nullable ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_web_page, container, false);
        toolBar = view.findViewById(R.id.tool_bar);

        refreshLayout = view.findViewById(R.id.refresh_layout);

        progressBar = view.findViewById(R.id.progress_bar);
        backgroundImageView = view.findViewById(R.id.background_image);

        // The web view is created in code rather than in the layout and placed inside the refresh
        // layout, so swipe-to-refresh wraps it.
        webView = new PageWebView(getContext(), webViewListener);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        jsApiBridge = new JSApiService(webView, this);
        // Passes the callback stored by setTabBarCallback; setting it after this point does not
        // reach the bridge.
        jsApiBridge.setCallback(tabBarCallback);
        webView.addJavascriptInterface(jsApiBridge, "JSApiService");
        refreshLayout.addView(webView);

        toolBar.setVisibility(showToolBar ? View.VISIBLE : View.GONE);
        toolBar.setShowNavigationIcon(showBackButton);
        // The back click listener is set only when the button is shown, and it goes back in web
        // history first.
        if (showBackButton) toolBar.setNavigationOnClickListener(this::onNavigationClick);

        navigationBinder = new TitleBarHolder(this, toolBar);

        // Applies a drawable given through setBackgroundDrawableRes; normal pages also show the
        // loading view until the page loads.
        updateBackgroundImage();
        if (pageStyle == PAGE_STYLE_NORMAL) {
            showLoading(true);
        }


        // Cookies are synced before onCreateView loads the first URL.
        syncCookies();
        return view;
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info(TAG, "onResume url %s", url);
    }

    @Override
    public void onSupportVisible() {
        Logger2.info(TAG, "onSupportVisible url %s", url);
        // Tells the page it is visible again and records the show for tracking.
        if (webView != null) webView.dispatchPageShow();
        visibilityTracker.onPageShown();
    }

    @Override
    public void onSupportInvisible() {
        Logger2.info(TAG, "onSupportInvisible url %s", url);
        visibilityTracker.onPageHidden();
    }

    public void trackSubPage(SubPageInfo info) {
        visibilityTracker.setPage(info.pageSn, info.pageName);
    }

    public void setOnPageLoadListener(PageLoadListener listener) {
        // Passes the current visibility so the listener starts in the right state.
        visibilityTracker.setOnPageLoadListener(listener, getFragmentVisibility());
    }

    @Override
    public boolean onBackPressed() {
        // Web history is used up before the fragment itself handles back, so a page several levels
        // deep needs that many presses to close.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The JS interface is removed and focus on children blocked (when the switch is on)
            // before destroy, then the bridge is released.
            webView.removeJavascriptInterface("JSApiService");
            if (AbTestManager.getInstance().isFlowControl("ab_fix_descendant 10900", true)) {
                webView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                Logger2.info(TAG, "onDestroy FOCUS_BLOCK_DESCENDANTS");
            }
            webView.destroy();
        }

        if (jsApiBridge != null) {
            jsApiBridge.release();
        }
        Logger2.info(TAG, "onDestroy url %s", url);
    }

    public void loadPage(String url) {
        Logger2.info(TAG, "load url: " + url);
        // The URL is always stored; if the fragment is not added yet, onCreateView loads it,
        // though onCreate replaces it when a route is present.
        this.url = url;
        if (isAdded()) {
            if (HostConfig.isDebugMode()) {
                webView.loadUrl(url, extraHeaders);
            } else {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Checks only the stored URL field, so a URL from the route or an earlier loadPage call counts
     * as loaded even if loading failed.
     */
    public void loadUrlIfNotLoaded(String url) {
        if (hasUrl()) {
            Logger2.info(TAG, "has loaded url: " + url);
            return;
        }
        loadPage(url);
    }

    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    public void setPageTitle(String title) {
        // Ignored in search mode and for empty titles; otherwise it also stops later page titles
        // from replacing this one, even when the toolbar does not exist yet.
        if (pageMode != PAGE_MODE_WEB_PAGE) return;
        if (TextUtils.isEmpty(title)) return;
        webTitleEnabled = false;
        if (toolBar != null) {
            toolBar.setTitle(title);
        }
    }

    public void setToolBarVisibility(int visibility) {
        if (pageMode != PAGE_MODE_WEB_PAGE) return;
        toolBar.setVisibility(visibility);
    }

    public void reloadPage() {
        // Shows the spinner first; onPageFinished clears it when the reload ends.
        refreshLayout.setRefreshing(true);
        if (HostConfig.isDebugMode()) {
            webView.loadUrl(webView.getUrl(), extraHeaders);
        } else {
            webView.loadUrl(webView.getUrl());
        }
    }

    /**
     * Replaces the toolbar with a search bar inflated from a ViewStub; after one call the stub is
     * gone from the view tree, so later calls return before changing anything but the mode.
     */
    public void showSearchBar(JSApiSearchBarReq req, JSApiSearchBarCallback jsCb) {
        pageMode = PAGE_MODE_SEARCH;
        toolBar.setVisibility(View.GONE);
        ViewGroup root = (ViewGroup) getView();
        if (root == null) {
            return;
        }
        ViewStub stub = root.findViewById(R.id.search_bar_stub);
        if (stub == null) {
            return;
        }
        SearchBar searchBar = (SearchBar) stub.inflate();
        searchBar.getBackView().setOnClickListener(this::onSearchBackClick);

        EditText inputView = searchBar.getInputView();
        String placeholder = req.getPlaceholder();
        if (placeholder != null) {
            inputView.setHint(placeholder);
        }
        // The input cannot take focus, so a tap opens the search page through onSearchInputClick
        // instead of showing the keyboard here.
        inputView.setFocusable(false);
        inputView.setOnClickListener((v) -> {
            onSearchInputClick(jsCb, req, inputView, v);
        });
        setStatusBarBackgroundColor(Color.WHITE);
        setStatusBarForegroundColor(false);
    }

    private void onSearchBackClick(View v) {
        onBackPressed();
    }

    private void onSearchInputClick(JSApiSearchBarCallback jsCb, JSApiSearchBarReq req, EditText inputView, View v) {
        // The callback's hash code becomes the id under which the search page can find the JS
        // callback in WeakCallbackRegistry, and the current text goes along as the starting query.
        String callbackId = String.valueOf(jsCb.hashCode());
        Bundle args = new Bundle();
        args.putParcelable("search_bar_req", req);
        args.putString("search_bar_query", inputView.getText().toString());
        args.putString("search_bar_callback_id", callbackId);
        WeakCallbackRegistry.putSearchBarCallback(callbackId, jsCb);
        Router2.startPage(
                this,
                new RouteRequest2(
                        "search_bar",
                        args)
        );
    }

    /**
     * Only acts in search mode with a view; the inflated bar is found by its own id, not the
     * stub's.
     */
    public void setSearchQuery(String query) {
        if (pageMode != PAGE_MODE_SEARCH) return;
        if (this.getView() == null) return;

        com.melnodex.tuanzhang.widget.search.SearchBar searchBar = this.getView().findViewById(R.id.search_bar);
        if (searchBar != null) {
            searchBar.getInputView().setText(query);
        }
    }

    @Nullable
    public String getSearchQuery() {
        // Returns null outside search mode, without a view, or when the bar was never inflated.
        if (pageMode != PAGE_MODE_SEARCH) return null;
        if (this.getView() == null) return null;

        com.melnodex.tuanzhang.widget.search.SearchBar searchBar = this.getView().findViewById(R.id.search_bar);
        if (searchBar != null) {
            return searchBar.getInputView().getText().toString();
        }
        return null;
    }

    @Nullable
    public PageTabBar getTabBar() {
        return tabBar;
    }

    public void setTabBar(PageTabBar pageTabBar) {
        this.tabBar = pageTabBar;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public void setTabIndex(int index) {
        this.tabIndex = index;
    }

    /**
     * Returns false when the view has not been created, so callers know the change was not
     * applied.
     */
    public boolean setRefreshEnabled(boolean enabled) {
        if (refreshLayout == null) {
            return false;
        }
        refreshLayout.setEnabled(enabled);
        return true;
    }

    private void setupRefresh() {
        refreshLayout.setEnabled(refreshEnabled);
        refreshLayout.setOnRefreshListener(this::onRefresh);
    }

    /**
     * Reloads whatever URL the web view currently shows, not the stored url field.
     */
    private void onRefresh() {
        if (HostConfig.isDebugMode()) {
            webView.loadUrl(webView.getUrl(), extraHeaders);
        } else {
            webView.loadUrl(webView.getUrl());
        }
    }

    // Five taps on the title within two seconds open the test page.
    private void handleTitleTaps() {
        // The start time is taken only on the first tap of a run, and the count resets after every
        // fifth tap, so five slow taps, for example over three seconds, reset without opening
        // anything.
        if (titleTapCount == 0) {
            firstTitleTapTime = System.currentTimeMillis();
        }

        titleTapCount++;
        if (titleTapCount >= 5) {
            titleTapCount = 0;
            long timeElapsed = System.currentTimeMillis() - firstTitleTapTime;
            if (timeElapsed < 2000) {
                // The check runs after the count is reset, so a tap run made while the fragment is
                // detached is simply dropped.
                if (!isAdded()) return;
                Router2.startPage(this, new RouteRequest2("test"));
            }
        }
    }

    public void setRightBtnInfo(RightBtnInfo rightButton) {
        // navigationBinder exists only after inflateLayout, so this is for use once the view is
        // built.
        navigationBinder.setRightButton(rightButton);
    }

    public void setNavigationButtons(List<ButtonConfigInfo> buttons) {
        if (buttons == null) return;
        navigationBinder.setButtons(buttons);
    }

    public void setBackgroundDrawableRes(final int resId) {
        // Only stores the drawable; it is drawn if this runs before inflateLayout.
        backgroundDrawable = PddApp.getInstance().getContext().getResources().getDrawable(resId);
    }

    private void updateBackgroundImage() {
        if (backgroundDrawable == null) return;
        int screenWidth = ScreenUtil.getScreenWidth();
        Matrix matrix = new Matrix();
        float rate;
        // Scales the image so its width matches the screen, for example 1080 / 540 gives 2.0; a
        // zero intrinsic width gives a scale of 0.
        if (backgroundDrawable.getIntrinsicWidth() == 0) {
            rate = 0;
        } else {
            rate = (float) screenWidth / backgroundDrawable.getIntrinsicWidth();
        }
        matrix.setScale(rate, rate);
        backgroundImageView.setVisibility(View.VISIBLE);
        try {
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) backgroundImageView.getLayoutParams();
            // The margin is 167 minus 13dp in pixels, used as a negative top margin, for example
            // at 3x density 167 - 39 = 128 gives -128; a result of zero or less gives 0.
            int topMargin = 167 - ScreenUtil.dpToPx(13.0F);
            layoutParams.topMargin = topMargin > 0 ? -topMargin : 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        backgroundImageView.setImageMatrix(matrix);
        backgroundImageView.setImageDrawable(backgroundDrawable);
        // Brought to the front so the image sits above the refresh layout in the frame.
        backgroundImageView.bringToFront();
    }

    public void hideBackgroundImage() {
        if (backgroundImageView != null) {
            backgroundImageView.setVisibility(View.GONE);
        }
    }

    public void showLoading(boolean show) {
        // While this flow-control switch is on, which is also its default, no loading view is
        // shown or hidden.
        if (AbTestManager.getInstance().isFlowControl("ab_webframe_opt_loading_10720", true)) {
            return;
        }
        LoadingBarHelper.showLoading(this, show);
    }

    public void setShowBackButton(boolean showBackButton) {
        this.showBackButton = showBackButton;
    }

    public void setTabBarCallback(BooleanCallback tabBarCallback) {
        this.tabBarCallback = tabBarCallback;
    }

    /**
     * 隐藏前往APP的按钮
     */
    private void hideGoToAppButtons() {
        // Adds a style tag that hides both go-to-app button classes; runs after every finished
        // page load.
        String script = "const mctz_style=document.createElement('style');" +
                "mctz_style.innerHTML=`.goods-go-to-app, .pdd-go-to-app {display: none !important;}`;" +
                "document.head.appendChild(mctz_style);";
        webView.evaluateScript(script);
    }

    private boolean isHomePageUrl(String url) {
        Uri parse = Uri.parse(url);
        // Which host counts as home depends on the app's domain setting; both host and path must
        // match exactly.
        String host = PddApp.getInstance().isAlternateDomain() ? "m.mall.example" : "mobile.shop.example";
        boolean isMainHost = host.equals(parse.getHost());
        boolean isIndexPage = "/index.html".equals(parse.getPath());
        return isMainHost && isIndexPage;
    }

    private boolean isSamePageLink(Uri uri) {
        Uri currentUrl = Uri.parse(webView.getUrl());
        String tar = uri.getPath();
        if (tar != null && tar.contains("/")) {
            int index = tar.lastIndexOf("/");
            tar = tar.substring(index);
        }
        String mine = currentUrl.getPath();
        if (mine != null && mine.contains("/")) {
            int index = mine.lastIndexOf("/");
            mine = mine.substring(index);
        }
        return TextUtils.equals(tar, mine) &&
                TextUtils.equals("shopapp", uri.getScheme());
    }

    private boolean isLoginUrl(Uri uri) {
        return "/login.html".equals(uri.getPath());
    }

    public void syncCookies() {
        // createInstance must come before getInstance; login cookies are written and then flushed
        // to the web view's store.
        CookieSyncManager.createInstance(PddApp.getInstance().getContext());
        LoginCookieManager.syncCookies();
        CookieSyncManager.getInstance().sync();
    }

    private void openImagePicker() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Uses REQUEST_CODE so onActivityResult can tell a picker result from results registered
        // with the dispatcher.
        startActivityForResult(photoPickerIntent, REQUEST_CODE);
    }

    public void startActivityForResultWithCallback(
            Intent intent, int requestCode,
            ActivityResultCallback callback) {
        // When uploads are disabled nothing starts and the callback is never registered, so it
        // never fires.
        if (uploadEnabled) {
            startActivityForResult(intent, requestCode);
            activityResultDispatcher.register(requestCode, callback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With both upload callbacks empty the picker result is ignored; the newer API's callback
        // is answered before the older one.
        if (requestCode == REQUEST_CODE) {
            if (uploadMessage == null && filePathCallback == null) {
                return;
            }

            Uri result = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                result = data.getData();
            }

            if (filePathCallback != null) {
                handleFileChooserResult(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
        // Every result, including picker results, also goes to the dispatcher when uploads are
        // enabled.
        if (uploadEnabled) {
            activityResultDispatcher.dispatchResult(requestCode, resultCode, data);
        }

    }

    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE && filePathCallback != null) {
            Uri[] result = null;
            // A canceled pick answers null; multiple clip items give one Uri each, for example two
            // items give an array of two, but a data string replaces that with a single-element
            // array.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String dataStr = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    result = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        result[i] = uri;
                    }
                }
                if (dataStr != null) {
                    result = new Uri[]{Uri.parse(dataStr)};
                }
            }
            filePathCallback.onReceiveValue(result);
            // Cleared after answering so a later result cannot reach a callback that was already
            // used.
            filePathCallback = null;
        }
    }

    public void dispatchPageEvent() {
        // Does nothing when no handler was set through setPageEventHandler.
        if (pageEventHandler != null) {
            pageEventHandler.onComplete();
        }
    }

    public void setPageEventHandler(VoidCallback callback) {
        pageEventHandler = callback;
    }

    /** The launching call's identifier, which launchHighlayerPage puts in the route's params. */
    private static long highLayerFuncIdentifier(Bundle args) {
        // Returns 0 when the route or its params are missing or the key is absent.
        RouteRequest2 routeRequest = args.getParcelable("RouterParams");
        Bundle extras = routeRequest == null ? null : routeRequest.getParams();
        return extras == null ? 0 : extras.getLong("func_identifier");
    }

    public void onHighLayerPageLoaded() {
        Bundle args = getArguments();
        if (args == null) return;
        long funcIdentifier = highLayerFuncIdentifier(args);
        // removeCallback takes the callback out of the store, so the launcher hears at most once,
        // whichever of loaded, auto dismiss or dismiss happens first.
        HighLayerLaunchCallback callback =
                HighLayerCallbackStore.INSTANCE.removeCallback(funcIdentifier);
        if (callback != null) {
            callback.callbackPageLoaded(true);
        }
        // highLayerPageController exists only for high-layer pages, so this is meant for that page
        // style.
        highLayerPageController.stopLoading();
    }

    public void dismissHighLayerPageAuto() {
        if (!this.isAdded()) {
            Logger2.info(TAG, "dismissHighLayerPageAuto !isAdded()");
            return;
        }
        Bundle args = getArguments();
        if (args == null) return;
        long funcIdentifier = highLayerFuncIdentifier(args);
        HighLayerLaunchCallback callback =
                HighLayerCallbackStore.INSTANCE.removeCallback(funcIdentifier);
        if (callback != null) {
            // An automatic dismiss reports the page as not loaded before closing.
            callback.callbackPageLoaded(false);
        }
        // Closing is posted to the web view's queue and goes through onBackPressed, which steps
        // back through web history before closing the fragment.
        webView.post(() -> {
            onBackPressed();
        });
    }

    public void dismissHighLayerPage(HighLayerPageDismissReq req) {
        if (!this.isAdded()) {
            Logger2.info(TAG, "dismissHighLayerPage !isAdded()");
            return;
        }
        Bundle args = getArguments();
        if (args == null) return;

        // A null request is replaced so the launcher still receives dismiss params.
        if (req == null) {
            req = new HighLayerPageDismissReq(null);
        }

        long funcIdentifier = highLayerFuncIdentifier(args);
        HighLayerLaunchCallback callback =
                HighLayerCallbackStore.INSTANCE.removeCallback(funcIdentifier);
        if (callback != null) {
            callback.callbackPageDismiss(req.getDismissParams());
        }
        // Pending high-layer work is cancelled before closing, so it does not run against a page
        // that is leaving.
        highLayerPageController.cancelJobs();
        webView.post(() -> {
            onBackPressed();
        });
    }

}
