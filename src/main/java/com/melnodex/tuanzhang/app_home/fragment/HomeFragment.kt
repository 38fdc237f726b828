/*
 * Shows a home screen with a search entry and a row of tabs backed by a ViewPager, all fed by a
 * HomeViewModel shared with the host activity. onViewCreated binds views and click handlers, then
 * onActivityCreated starts the loads and observes their results. A successful opt load filters the
 * list and builds the pager adapter, while any other status shows a blank page whose button
 * retries the load. A search tap builds a web URL from the view model's cpsSign and the current
 * hint text, and tab selections and page views are reported to EventTracker.
 */
package com.melnodex.tuanzhang.app_home.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.melnodex.tuanzhang.app_home.R
import com.melnodex.tuanzhang.app_home.fragment.entity.HomeCpsSign
import com.melnodex.tuanzhang.app_home.fragment.entity.HomeOpt
import com.melnodex.tuanzhang.app_home.fragment.entity.HomeOptResp
import com.melnodex.tuanzhang.app_home.fragment.viewmodel.HomeViewModel
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.base_widget.blank.BlankPageView
import com.melnodex.tuanzhang.network.config.ApiConfig
import com.melnodex.tuanzhang.network.resource.ApiResource
import com.melnodex.tuanzhang.network.resource.ResourceStatus
import com.google.android.material.tabs.TabLayout
import com.valdanor.stat.track.event.EventTracker
import java.net.URLEncoder
import kotlinx.coroutines.launch

class HomeFragment : BaseFragment(), TabLayout.OnTabSelectedListener {
    private lateinit var searchEntrance: View

    private lateinit var searchText: TextView

    private lateinit var tabLayout: TabLayout

    private lateinit var viewPager: ViewPager

    private lateinit var noNetworkView: BlankPageView

    // Opt ids that are not shown as tabs
    private val ignoredOptIds = listOf(-11L, 590L, 3279L)

    /**
     * Scoped to the activity, so loaded opts, keywords and cpsSign outlive this fragment's view
     * and are shared with other fragments of the same activity.
     */
    private val viewModel by activityViewModels<HomeViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.c_home_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setStatusBarForegroundColor(false)
        searchEntrance = view.findViewById(R.id.c_home_search_entrance)
        searchText = view.findViewById(R.id.c_home_search_entrance_title)
        tabLayout = view.findViewById(R.id.c_home_top_tab)
        viewPager = view.findViewById(R.id.c_home_pager)
        noNetworkView = view.findViewById(R.id.c_home_no_network)
        tabLayout.addOnTabSelectedListener(this)
        // Retry only reloads the opts; the optResult observer hides this view again once a SUCCESS
        // arrives.
        noNetworkView.setActionBtnClickListener {
            viewModel.loadOpts()
        }
        searchEntrance.setOnClickListener {
            lifecycleScope.launch {
                val cpsSign: HomeCpsSign? = viewModel.cpsSign
                if (cpsSign != null) {
                    EventTracker.with().pageSn("109433").op("click").pageElSn("6137588").track()
                    // Form encoding turns spaces into "+", so a hint of "a b" is sent as
                    // query=a+b.
                    val query = URLEncoder.encode(searchText.text.toString(), "UTF-8")
                    // A null zsDuoId becomes an empty parameter rather than the text "null".
                    val uriString = "${ApiConfig.getInstance().getBaseUrl()}/csr/duo_cms_result.html?duo_id=${cpsSign.duoId}&pid=${cpsSign.pid}&refer_page_name=duo_cms_mall&cpsSign=${cpsSign.cpsSign}&mode=1&__page=duo_search_panel&zs_duo_id=${cpsSign.zsDuoId ?: ""}&melnodex_type=2&query=${query}"
                    Router2.startPage(
                        requireActivity(),
                        RouteRequest2("web", null, uriString),
                    )
                } else {
                    // Without cpsSign no URL can be built, so the fetch is retried and a later tap
                    // can succeed.
                    ToastUtil.show("跳转失败")
                    viewModel.fetchCpsSign()
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel.loadOpts()
        viewModel.loadSearchKeywords()
        // Bound to viewLifecycleOwner so the observer is dropped with the view; every status other
        // than SUCCESS, loading included, shows the blank page.
        viewModel.optResult.observe(viewLifecycleOwner) { it: ApiResource<HomeOptResp>? ->
            it?.let {
                when (it.status) {
                    ResourceStatus.SUCCESS -> {
                        val result = it.data?.result
                        if (result.isNullOrEmpty().not()) {
                            // Tabs are rebuilt only for a non-empty list, but the blank page is
                            // hidden on any SUCCESS, even an empty one.
                            bindTabs(result!!, viewModel.cpsSign!!)
                        }
                        hideNoNetwork()
                    }
                    else -> showNoNetwork()
                }
            }
        }
        viewModel.searchKeywordResult.observe(viewLifecycleOwner) {
            it?.let {
                val result = it.data?.result
                if (result.isNullOrEmpty().not()) {
                    // Only the first keyword is shown, and the search click later encodes this
                    // same text as the query.
                    searchText.text = result!![0]
                }
            }
        }
    }

    private fun bindTabs(data: List<HomeOpt>, cpsSign: HomeCpsSign) {
        // Drops null items, items with empty names and ignored ids, in that order; for example
        // [A(id 1), B(id 590), C(empty name)] binds only A.
        data.filterNotNull().filter { item ->
            !TextUtils.isEmpty(item.optName)
        }.filter { item ->
            !ignoredOptIds.contains(item.optId)
        }.let {
            viewPager.adapter = HomeTabAdapter(childFragmentManager, it, cpsSign)
            // setupWithViewPager recreates the tabs from the adapter, so custom titles can only be
            // set after this call.
            tabLayout.setupWithViewPager(viewPager)
            it.forEachIndexed { index, opt ->
                createTab(index)?.customView?.findViewById<TextView>(R.id.tabTitle)?.text = opt.optName
            }
        }
    }

    /**
     * Gives the tab at this position the custom item layout and returns it, or null when no tab
     * exists there.
     */
    private fun createTab(position: Int): TabLayout.Tab? {
        val tab: TabLayout.Tab? = tabLayout.getTabAt(position)
        tab?.setCustomView(R.layout.c_home_top_tab_item)
        return tab
    }

    private fun showNoNetwork() {
        noNetworkView.visibility = View.VISIBLE
    }

    private fun hideNoNetwork() {
        noNetworkView.visibility = View.GONE
    }

    override fun onTabReselected(tab: TabLayout.Tab?) = Unit

    override fun onTabUnselected(tab: TabLayout.Tab?) = Unit

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // A null tab maps to -1 and is ignored.
        val position = tab?.position ?: -1
        if (position < 0) {
            return
        }
        // Reads the opt at the tab's position from the latest opt response; no event is sent if
        // that position is out of range.
        val opt = viewModel.optResult.value?.data?.result?.getOrNull(position)
        if (opt != null) {
            EventTracker.with().pageSn("109433").op("click").pageElSn("6137578").append("cate_id", opt.optId.toString()).track()
        }
    }

    override fun statPv() {
        EventTracker.with().pageSn("109433").op("pv").track()
    }

    override fun statEpv(isBack: Boolean) {
        // The sub-op records whether the user returned to the page or left it.
        EventTracker.with().pageSn("109433").op("epv").subOp(if (isBack) "back" else "leave").track()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
