/*
 * Hosts the main screen: a bottom tab bar over a container that shows one child fragment per tab.
 * Tabs can be selected from the bar, from restored state, from a new intent or by the back key,
 * and every path goes through onTabSelected. It checks the index, holds back the cart tab until a
 * CPS sign is cached, records currentIndex, highlights the tab and swaps fragments. Tab fragments
 * are kept in the child fragment manager under per-index tags and are detached or attached rather
 * than recreated. The selected index survives recreation through the saved-state bundle.
 */
package com.melnodex.tuanzhang.app_main

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.melnodex.tuanzhang.app_home.HomeFragment
import com.melnodex.tuanzhang.app_main.tab.MainTabProvider
import com.melnodex.tuanzhang.app_main.tab.TabItem
import com.melnodex.tuanzhang.app_main.widget.BottomTabView
import com.melnodex.tuanzhang.app_personal.PersonalFragment
import com.melnodex.tuanzhang.base.cpssign.CpsSignManager
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.network.host.HostConfig
import com.melnodex.tuanzhang.webframe.WebPageFragment
import com.valdanor.logger.Logger2
import kotlinx.coroutines.launch

class MelnoDexMainFragment : BaseFragment(), BottomTabView.OnTabSelectedListener {
    private lateinit var mLlTab: BottomTabView
    private var lastBackPressTime = 0L
    
    private val tabs = mutableListOf<TabItem>()
    /**
     * Stays -1 until the first selection; with -1 no fragment has the old tag, so nothing is
     * detached.
     */
    private var currentIndex = -1
    
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_melnodex_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters here: setTabs needs the loaded list, and mLlTab is lateinit, so it must be
        // set before onTabSelected uses it.
        loadTabs()
        initTabView(view)
        // On first creation this is 0; after recreation it is the index written by
        // onSaveInstanceState.
        val index = savedInstanceState?.getInt("current_index", 0) ?: 0
        onTabSelected(index)
    }

    companion object {
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("current_index", currentIndex)
        super.onSaveInstanceState(outState)
    }

    override fun onTabSelected(index: Int) {
        if (index < 0 || index >= tabs.size) {
            Logger2.error("MelnoDexMainActivity", "error onTabSelected $index")
            return
        }
        // Tab 1 (cart) builds its URL from the CPS sign. If none is cached, a refresh starts in
        // the lifecycle scope and the selection is refused with a retry-later toast. currentIndex
        // stays as it was, so the user must tap again once the sign arrives.
        if (index == 1) {
            val cpsSign = CpsSignManager.getCpsSign()
            if (cpsSign == null) {
                Logger2.info("MelnoDexMainActivity", "onTabSelected $index cpsSign is null")
                lifecycleScope.launch {
                    CpsSignManager.updateCpsSign()
                }
                ToastUtil.showString("网络请求失败，请稍后重试")
                return
            }
        }
        val oldIndex = currentIndex
        currentIndex = index
        mLlTab.setSelectedTab(index)
        
        // currentIndex is updated first, so a later save or back press sees the new tab.
        switchFragment(index, oldIndex)
    }

    private fun switchFragment(newIndex: Int, oldIndex: Int) {
        val fragmentManager = childFragmentManager
        val transaction = fragmentManager.beginTransaction()

        // With oldIndex -1 or a tab never visited, the lookup returns null and nothing is
        // detached.
        val oldFragment = fragmentManager.findFragmentByTag(getFragmentTag(oldIndex))
        if (oldFragment != null) {
            transaction.detach(oldFragment)
        }

        var newFragment = fragmentManager.findFragmentByTag(getFragmentTag(newIndex))
        if (newFragment == null) {
            // A freshly created fragment is neither added nor detached, so the add branch below
            // runs for it.
            newFragment = createFragment(newIndex)
        }

        // Only a tab's first visit adds a new fragment under its tag; a detached one is not added.
        if (!newFragment.isAdded && !newFragment.isDetached) {
            transaction.add(R.id.fragment_container, newFragment, getFragmentTag(newIndex))
        } else {
            transaction.attach(newFragment)
        }

        transaction.commit()
    }

    private fun createFragment(index: Int): Fragment {
        return when (index) {
            0 -> HomeFragment()
            1 -> {
                val f = WebPageFragment()
                val bundle = Bundle()
                val extras = Bundle()
                extras.putBoolean("show_tool_bar", true)
                extras.putBoolean("show_back_button", false)
                extras.putBoolean("show_status_bar", false)
                // For example: host +
                // "/duo_cart.html?pid=..&cpsSign=..&zs_duo_id=..&duo_id=..&melnodex_type=2". A null
                // zsDuoId becomes empty.
                var target = "${HostConfig.getInstance().getMobileHost()}/duo_cart.html"
                // Without a cached sign, the URL is just the page path with no query.
                val cpsSign = CpsSignManager.getCpsSign()
                if (cpsSign != null) {
                    target = "$target?pid=${cpsSign.pid}&cpsSign=${cpsSign.cpsSign}&zs_duo_id=${cpsSign.zsDuoId.orEmpty()}&duo_id=${cpsSign.duoId}&melnodex_type=2"
                }
                // WebPageFragment reads the page from a RouteRequest2 under the "RouterParams"
                // argument key, with extras that show the toolbar and hide the back button and
                // status bar.
                val routerParams = RouteRequest2("web", extras, target)
                bundle.putParcelable("RouterParams", routerParams)
                f.arguments = bundle
                f
            }
            2 -> PersonalFragment()
            else -> throw IllegalArgumentException("invalid position $index")
        }
    }
    
    private fun getFragmentTag(index: Int): String {
        // For example, index 2 gives "duo_duo_main_tab_fragment_2". Stable tags let the fragment
        // manager find a tab's existing fragment, including after recreation.
        return "duo_duo_main_tab_fragment_$index"
    }

    private fun loadTabs() {
        tabs.clear()
        tabs.addAll(MainTabProvider.createTabs())
    }
    
    private fun initTabView(rootView: View) {
        mLlTab = rootView.findViewById(R.id.ll_tab)
        mLlTab.setTabs(tabs, currentIndex)
        mLlTab.setTabListener(this)
    }
    
    override fun onBackPressed(): Boolean {
        // On any tab but home, back returns to home instead of exiting; every path returns true,
        // so the press counts as handled.
        if (currentIndex > 0) {
            // 回到首页
            onTabSelected(0)
            return true
        }

        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is monotonic, so a clock change does not matter. For example, a press at
        // 10000 ms shows the hint; a press at 11500 ms is 1500 ≤ 2000 ms later and finishes the
        // activity, while one at 12500 ms only shows the hint again.
        if (lastBackPressTime == 0L || now - lastBackPressTime > 2000) {
            lastBackPressTime = now
            ToastUtil.showStringRes(R.string.exit_app_hint)
        } else {
            activity?.finish()
        }
        return true
    }


    override fun onNewIntent(intent: Intent?) {
        intent?.let {
            // A missing extra gives -1, which fails the range check and is ignored, as is a
            // request for the tab already shown.
            val targetIndex = it.getIntExtra("target_index", -1)
            if (targetIndex in 0 until tabs.size && currentIndex != targetIndex) {
                onTabSelected(targetIndex)
            }
        }
    }
}
