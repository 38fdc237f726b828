/*
 * Hosts the main tab screen: a child-fragment container plus a tab bar, filled once page info is
 * available. After the activity is created, setupPages is posted to the main thread, right away if
 * SubPageHelper reports the request finished, otherwise after 300 ms. It reads SubPageInfoStore
 * into mPageInfos, builds the tab bar and selects tab 0. Each tab is a WebPageFragment tagged by
 * index, created on first selection and then hidden or shown; currentIndex tracks the visible one.
 * The tab-0 page calls back through onComplete and onResult, and back presses return to tab 0
 * before a double press finishes the activity.
 */
package com.melnodex.tuanzhang.webframe

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.storage.ContextUtils
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.bridge.BooleanCallback
import com.melnodex.tuanzhang.callback.VoidCallback
import com.melnodex.tuanzhang.jsapi.showFavoriteGuide.JSApiFavoriteGuide
import com.melnodex.tuanzhang.webframe.helper.FavoriteGuideView
import com.melnodex.tuanzhang.webframe.helper.SubPageHelper
import com.valdanor.logger.Logger2 as Logger

/**
 * 主页Tab的整体Fragment, 包括页面预加载的逻辑等
 */
class MainFragment : BaseFragment(), BooleanCallback, VoidCallback {

    companion object {
        private const val TAG = "MainFragment"
    }

    /**
     * Bound to the main looper, so setupPages runs on the UI thread only after the current
     * lifecycle callback returns.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var mContainer: FrameLayout
    private lateinit var mTabBar: PageTabBar
    private var decorView: View? = null
    /**
     * Set only in setupPages; onComplete checks isInitialized, while selectTab and
     * createPageFragment assume it is already set.
     */
    private lateinit var mPageInfos: Array<SubPageInfo>
    /**
     * Starts at 0, so the first back press on tab 0 is compared against boot time and shows the
     * hint.
     */
    private var lastBackPressTime: Long = 0
    /**
     * -1 means no tab is shown yet, so the first selectTab(0) neither returns early nor hides
     * anything.
     */
    private var currentIndex = -1
    private var firstResume = true

    override fun getName(): String = TAG

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(WebFrameResources.LayoutRes.fragment_main, container, false)
        activity?.let { activity ->
            activity.window.let { window ->
                decorView = window.decorView
            }
        }

        mContainer = root.findViewById(WebFrameResources.IdRes.fragment_container)
        mTabBar = root.findViewById(WebFrameResources.IdRes.tab_bar)
        // INVISIBLE keeps the bar's layout space while it is still empty; bindTabBar makes it
        // visible.
        mTabBar.visibility = View.INVISIBLE
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        PddApp.get().apply {
            Logger.info(TAG, "onActivityCreated ${getUid()}")
        }
        scheduleSetup()
    }

    private fun scheduleSetup() {
        if (SubPageHelper.isRequestFinished) {
            handler.post({
                setupPages()
            })
        } else {
            // 数据未就绪时延迟初始化
            handler.postDelayed({
                setupPages()

            }, 300)
        }
    }

    private fun setupPages() {
        // The posted runnable can run after the fragment is gone, so setup stops when the context
        // is no longer valid.
        if (!ContextUtils.isValid(this)) {
            return
        }
        mPageInfos = SubPageInfoStore.getInfo()
        bindTabBar()
        selectTab(0)
    }

    private fun bindTabBar() {
        mTabBar.visibility = View.VISIBLE
        mPageInfos.forEach { info ->
            PageTabBar.TabItem().apply {
                subtitle = info.text
                iconResNormal = info.iconDrawable
                iconResSelected = info.iconDrawableHL
                iconUrlNormal = info.icon
                iconUrlSelected = info.iconHL
                mTabBar.addTab((this))
            }
        }
        mTabBar.updateColors("", "", "", "")
        mTabBar.setClickListener { index ->
            selectTab(index)
        }
    }

    private fun createPageFragment(index: Int): WebPageFragment {
        val info = mPageInfos[index]
        val pageFragment = WebPageFragment().apply {
            setTabBarCallback(this@MainFragment)
            setTabBar(mTabBar)
            setTabIndex(index)
            trackSubPage(info)
        }
        val bundle = Bundle().apply {
            // Example: tab 0 gets the background and no tool bar, tab 2 hides both the tool bar
            // and the status bar, and tab 4 hides only the tool bar. Tabs 1 and 3 get an empty
            // bundle.
            if (index == 0) {
                pageFragment.setBackgroundDrawableRes(WebFrameResources.DrawableRes.main_background)
            }

            if (index in listOf(0, 2, 4)) {
                putBoolean("show_tool_bar", false)
            }
            if (index in listOf(2)) {
                putBoolean("show_status_bar", false)
            }
        }
        val params = Bundle().apply {
            // The flags and the tab URL travel to the page in the fragment arguments, under the
            // "RouterParams" key.
            putParcelable("RouterParams", RouteRequest2("web", bundle, info.url))
        }
        pageFragment.arguments = params

        pageFragment.setShowBackButton(false)
        return pageFragment
    }

    /**
     * A stable tag per index, such as "main_tab_at_2", lets selectTab find a fragment it added
     * earlier instead of creating it again.
     */
    private fun tabTag(index: Int) = "main_tab_at_$index"

    private fun selectTab(index: Int) {
        // Reselecting the visible tab does nothing, so dispatchTabBarClick fires only on a real
        // switch.
        if (currentIndex == index) return
        childFragmentManager.beginTransaction().apply {
            // The bounds check skips hiding on the first call, when currentIndex is -1.
            if (currentIndex >= 0 && currentIndex < mPageInfos.size) {
                val tabTag = tabTag(currentIndex)
                childFragmentManager.findFragmentByTag(tabTag)?.let { fragment ->
                    hide(fragment)
                }
            }
            val tabTag = tabTag(index)
            // A safe cast, so a tagged fragment of another type counts as missing and a new page
            // is created.
            var targetFragment = childFragmentManager.findFragmentByTag(tabTag) as? WebPageFragment
            if (targetFragment == null) {
                targetFragment = createPageFragment(index)
                targetFragment.loadPage(mPageInfos[index].url)
                if (index == 0) {
                    // Only the tab-0 page gets this fragment as its event handler, so onComplete
                    // is driven by the first page.
                    targetFragment.setPageEventHandler(this@MainFragment)
                }
                add(WebFrameResources.IdRes.fragment_container, targetFragment, tabTag)
            } else {
                show(targetFragment)
            }
            targetFragment.dispatchTabBarClick()
            // The commit is asynchronous, while the tab bar highlight and currentIndex change at
            // once.
            commit()
        }
        mTabBar.selectTab(index)
        currentIndex = index
    }

    override fun onResume() {
        super.onResume()
        if (!showClipText()) {
            return
        }

        if (firstResume) {
            firstResume = false
        }
    }

    /**
     * The guide fragment is added by tag with no container id, so it is not placed in
     * fragment_container.
     */
    fun showFavoriteGuide(callback: JSApiFavoriteGuide.Callback) {
        val favoriteGuideView = FavoriteGuideView(callback)
        childFragmentManager.beginTransaction()
            .add(favoriteGuideView, "FavoriteGuideView").commit()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Logger.info(TAG, "onSaveInstanceState")
    }

    override fun onResult(result: Boolean) {
        // WebPageFragment回调, 为true时隐藏TabBar
        mTabBar.visibility = if (result) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    override fun onComplete() {
        Logger.info(TAG, "onMainPageLoaded")
        // The guard covers a callback that arrives before setupPages has read the page info.
        if (::mPageInfos.isInitialized) {
            // 预加载各TAB
            for (index in mPageInfos.indices) {
                val fragment = createPageFragment(index)
                fragment.loadUrlIfNotLoaded(mPageInfos[index].url)
            }
        }
    }

    override fun onBackPressed(): Boolean {
        // On any tab other than 0, back returns to tab 0 instead of counting toward exit.
        if (currentIndex > 0) {
            selectTab(0)
        } else {
            val now = SystemClock.elapsedRealtime()
            // Example: a press at 10000 ms shows the hint, and a press at 11500 ms finishes the
            // activity. A press at 12500 ms would show the hint again and reset the timer.
            if (now - lastBackPressTime > 2000) {
                ToastUtil.show(WebFrameResources.WebFrameStrings.exit_hint)
                lastBackPressTime = now
            } else {
                activity?.finish()
            }
        }
        // Always true, so the host never handles back itself while this fragment is shown.
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
