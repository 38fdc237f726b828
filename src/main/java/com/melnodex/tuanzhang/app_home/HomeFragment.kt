/*
 * Builds a tabbed home screen from an activity-scoped HomeViewModel, which supplies a category
 * list and search keywords. A successful list goes to setupTabs, which filters the categories,
 * attaches a HomeTabPagerAdapter to the ViewPager and links it to the TabLayout. Any other status
 * shows the blank page, whose action button asks for the list again. Tapping the search box opens
 * a web search page only when a CPS sign is available; otherwise it requests a new one. Tab
 * selections, page views and visibility changes are reported through EventTracker.
 */
package com.melnodex.tuanzhang.app_home

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.melnodex.tuanzhang.app_home.entity.HomeOpt
import com.melnodex.tuanzhang.app_home.model.HomeViewModel
import com.melnodex.tuanzhang.base.cpssign.CpsSignManager
import com.melnodex.tuanzhang.base.cpssign.entity.CpsSign
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.base_widget.blank.BlankPageView
import com.melnodex.tuanzhang.network.host.HostConfig
import com.melnodex.tuanzhang.network.resource.ResultStatus
import com.google.android.material.tabs.TabLayout
import com.valdanor.tracking.EventTracker
import java.net.URLEncoder
import kotlinx.coroutines.launch

/**
 * Tab selection events come back through the listener methods below, registered in
 * onViewCreated.
 */
class HomeFragment : BaseFragment(), TabLayout.OnTabSelectedListener {

    private lateinit var searchEntrance: View
    private lateinit var searchText: TextView
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var noNetworkView: BlankPageView
    /**
     * Scoped to the activity, so this fragment shares the same view model instance and its
     * LiveData with other fragments of that activity.
     */
    private val viewModel: HomeViewModel by activityViewModels()

    // Category ids whose tabs are not shown
    private val excludedOptIds: List<Long> = listOf(
        -11,
        590,
        3279
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setStatusBarForegroundColor(false)
        searchEntrance = view.findViewById(R.id.c_home_search_entrance)
        searchText = view.findViewById(R.id.c_home_search_entrance_title)
        tabLayout = view.findViewById(R.id.c_home_top_tab)
        viewPager = view.findViewById(R.id.c_home_pager)
        noNetworkView = view.findViewById(R.id.c_home_no_network)

        // The fragment itself is the listener, and only onTabSelected does any work.
        tabLayout.addOnTabSelectedListener(this)

        noNetworkView.setActionBtnClickListener(object : BlankPageView.OnActionClickListener {
            override fun onActionClick(view: View) {
                //retry
                viewModel.getOptList()
            }
        })

        searchEntrance.setOnClickListener {
            // The sign check and the navigation run in lifecycleScope, so they are tied to the
            // fragment's lifecycle.
            lifecycleScope.launch {
                if (CpsSignManager.getCpsSign() != null) {
                    EventTracker
                        .create()
                        .withPageSn("109433")
                        .withOp("click")
                        .withPageElSn("6137588")
                        .report()
                    // The current search box text is URL-encoded as UTF-8 before it goes into the
                    // query parameter; for example, "a b" becomes "query=a+b".
                    val routeUrl = HostConfig.getInstance().getMobileHost() + "/csr/duo_cms_result.html" +
                            "?refer_page_name=duo_cms_mall" +
                            "&mode=1&__page=duo_search_panel&query=" + URLEncoder.encode(searchText.text.toString(), "UTF-8")
                    Router2.startPage(requireActivity(), RouteRequest2("web", null, routeUrl))
                } else {
                    // Without a sign nothing opens. A toast is shown and a refresh is requested,
                    // so a later tap can succeed.
                    ToastUtil.show("跳转失败")
                    CpsSignManager.updateCpsSign()
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both requests start before the observers are attached. LiveData gives an observer its
        // latest value when it starts observing, so a result that is already there is still
        // delivered.
        viewModel.getOptList()
        viewModel.getSearchKeyword()
        viewModel.optListLiveData.observe(viewLifecycleOwner, {
            if (it != null) {
                when (it.status) {
                    ResultStatus.SUCCESS -> {
                        // An empty or missing result still counts as success: the tabs stay as
                        // they were, but the blank page is hidden.
                        it.data?.result?.let { optList ->
                            if (optList.isNotEmpty()) {
                                // Requires CpsSignManager.getCpsSign() to be set once a non-empty list
                                // arrives.
                                setupTabs(optList, CpsSignManager.getCpsSign()!!)
                            }
                        }
                        hideNoNetworkView()
                    }
                    else -> {
                        // Every status other than SUCCESS shows the blank page with its retry
                        // button.
                        showNoNetworkView()
                    }
                }
            }
        })

        viewModel.searchKeywordLiveData.observe(viewLifecycleOwner, {
            if (it != null) {
                it.data?.result?.let { optList ->
                    if (optList.isNotEmpty()) {
                        // Only the first keyword is used, and the others are ignored.
                        searchText.setText(optList[0])
                    }
                }
            }
        })
    }

    private fun setupTabs(optList: List<HomeOpt?>, cpsSign: CpsSign) {
        // Removes nulls, entries with a null or empty name, and ids listed in excludedOptIds. For
        // example, ids [1, 590, 7], all named, leave [1, 7]. Each remaining entry becomes one
        // page, in list order.
        val tmpOptList = optList.filterNotNull().filter { !TextUtils.isEmpty(it.optName) && !excludedOptIds.contains(it.optId) }
        // Each successful non-empty list replaces the adapter with a new one.
        viewPager.adapter = HomeTabPagerAdapter(childFragmentManager, tmpOptList, cpsSign)
        // setupWithViewPager rebuilds the tabs from the adapter, so the custom tab views must be
        // applied after this call.
        tabLayout.setupWithViewPager(viewPager)
        // Tab indexes follow the filtered list, so each custom title takes its name from
        // tmpOptList at the same index.
        tmpOptList.forEachIndexed { index, homeOpt ->
            getCustomTabAt(index)?.customView?.findViewById<TextView>(
                R.id.c_home_tab_title
            )?.let { tabTitleView ->
                tabTitleView.text = homeOpt.optName
            }
        }
    }

    // Sets the custom tab layout on the tab at the given index
    private fun getCustomTabAt(index: Int): TabLayout.Tab? {
        return tabLayout.getTabAt(index)?.apply {
            setCustomView(R.layout.item_home_tab)
        }
    }


    private fun showNoNetworkView() {
        noNetworkView.visibility = View.VISIBLE
    }

    private fun hideNoNetworkView() {
        noNetworkView.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun statPv() {
        EventTracker
            .create()
            .withPageSn("109433")
            .withOp("pv")
            .report()
    }

    /**
     * The sub-op is "back" when the page becomes visible and "leave" otherwise.
     */
    override fun statEpv(isVisible: Boolean) {
        EventTracker
            .create()
            .withPageSn("109433")
            .withOp("epv")
            .withSubOp(if (isVisible) "back" else "leave")
            .report()
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // A null tab maps to -1, and the method returns early.
        val tabPos= tab?.position ?: -1
        if (tabPos < 0) {
            return
        }
        // Looks up the category at the tab's position in the view model's current result; if there
        // is nothing at that index, no event is reported.
        viewModel.optListLiveData.value?.data?.result?.getOrNull(tabPos)?.let { opt ->
            EventTracker
                .create()
                .withPageSn("109433")
                .withOp("click")
                .withPageElSn("6137578")
                .put("cate_id", opt.optId.toString())
                .report()
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }
}
