/*
 * Shows one tab of the home page as a pull-to-refresh list with header content above the goods
 * items, filled through HomeChildViewModel. Arguments read in onCreate set the tab index, the
 * option info and the sign that every request carries. After the view is built, onActivityCreated
 * registers observers before calling loadData, so each result is routed to the header adapter, the
 * goods adapter, the refresh layout or the float window container. Tab 0 alone loads the extra
 * header sections and the float window. Exposure tracking starts and stops as the page becomes
 * visible or invisible.
 */
package com.melnodex.tuanzhang.app_home

import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.app_home.adapter.GoodsListAdapter
import com.melnodex.tuanzhang.app_home.adapter.HomeFeedAdapter
import com.melnodex.tuanzhang.app_home.entity.HomeOpt
import com.melnodex.tuanzhang.app_home.float_window.FloatWindowContainer
import com.melnodex.tuanzhang.app_home.model.HomeChildViewModel
import com.melnodex.tuanzhang.base.cpssign.entity.CpsSign
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.base_widget.adapter.ConcatAdapter
import com.melnodex.tuanzhang.base_widget.adapter.LoadMoreScrollListener
import com.melnodex.tuanzhang.base_widget.gotop.GoTopCallback
import com.melnodex.tuanzhang.base_widget.gotop.GoTopController
import com.melnodex.tuanzhang.base_widget.impr.ImprManager
import com.melnodex.tuanzhang.base_widget.refresh.LoadMoreFooter
import com.melnodex.tuanzhang.base_widget.refresh.RefreshHeader
import com.melnodex.tuanzhang.network.resource.ResultStatus
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * 首页子Fragment
 */
class HomeChildFragment : BaseFragment() {

    /**
     * Bundle keys that onCreate reads back to restore the tab index, option info and sign.
     */
    companion object {
        private const val ARG_TAB_INDEX = "tab_index"
        private const val ARG_OPT_INFO = "opt_info"
        private const val ARG_CPS_SIGN = "cps_sign"
    }

    /**
     * Index 0 is the only tab that also loads header sections and float window info; other tabs
     * show only the goods list.
     */
    private var tabIndex = 0

    /**
     * Set in onCreate from the arguments; the !! there means a missing parcelable throws
     * NullPointerException, so the fragment must be created with both values.
     */
    private lateinit var optInfo: HomeOpt

    private lateinit var cpsSign: CpsSign

    /**
     * 下拉刷新布局
     */
    private lateinit var refreshLayout: SmartRefreshLayout

    /**
     * 列表
     */
    private lateinit var recyclerView: RecyclerView

    /**
     * 无网络页面
     */
    private lateinit var noNetworkView: View

    /**
     * 头部适配器
     */
    private lateinit var headerAdapter: HomeFeedAdapter

    /**
     * 列表适配器
     */
    private lateinit var adapter: GoodsListAdapter

    /**
     * Nullable because they are built in initViews; the safe calls make visibility callbacks do
     * nothing until then.
     */
    private var exposureHelper: ImprManager? = null

    private var goTopHelper: GoTopController? = null

    private var floatWindowHelper: FloatWindowContainer? = null

    /**
     * Scoped to this fragment, so each tab instance has its own view model and LiveData.
     */
    private val viewModel: HomeChildViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            tabIndex = it.getInt(ARG_TAB_INDEX)
            optInfo = it.getParcelable<HomeOpt>(ARG_OPT_INFO)!!
            cpsSign = it.getParcelable<CpsSign>(ARG_CPS_SIGN)!!
            // Created once per fragment instance rather than per view, so header data already set
            // stays in the same adapter when the view is rebuilt.
            headerAdapter = HomeFeedAdapter()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.home_child_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews(view)
    }

    /**
     * Runs after onViewCreated, so the refresh layout and adapters exist before observers deliver
     * data or loadData starts.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        observeViewModel()

        loadData()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so returning to tab 0 fetches the float window info again.
        if (tabIndex == 0) {
            viewModel.loadFloatWindowInfo()
        }
    }

    private fun initViews(view: View) {
        setStatusBarForegroundColor(false)

        refreshLayout = view.findViewById(R.id.c_home_child_refresh)
        recyclerView = view.findViewById(R.id.c_home_child_goods_list)
        noNetworkView = view.findViewById(R.id.c_home_child_no_network)

        // Pull-down reruns loadData, which makes a new listId and restarts from the first page.
        refreshLayout.setOnRefreshListener { loadData() }
        refreshLayout.setRefreshHeader(RefreshHeader(requireContext()))
        refreshLayout.setRefreshFooter(LoadMoreFooter(requireContext()))

        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = GoodsListAdapter(recyclerView)
        // Header items take the first positions and goods items follow them in the combined list.
        recyclerView.adapter = ConcatAdapter(headerAdapter, adapter)
        recyclerView.addOnScrollListener(object : LoadMoreScrollListener() {
            override fun isLoading(): Boolean {
                return viewModel.loading
            }

            override fun onLoadMore() {
                // Passes false for the first-page flag and keeps the current listId so the next
                // page continues the same list; isLoading stops a new request while one is
                // running.
                viewModel.loadGoodsList(optInfo.optId, false, listId, cpsSign)
            }
        })
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val position = parent.getChildAdapterPosition(view)
                if (position == RecyclerView.NO_POSITION) {
                    return
                }
                // Positions are in the combined adapter, so the view type comes from it; only
                // header view types get an 8dp gap below them.
                val viewType: Int = parent.adapter!!.getItemViewType(position)
                if (headerAdapter.isHeaderViewType(viewType)) {
                    outRect.set(0, 0, 0, ScreenUtil.dpToPx(8.0f))
                }
            }
        })
        exposureHelper = ImprManager(adapter, recyclerView, adapter)

        val goTopCallback = object : GoTopCallback {
            override fun shouldShow(): Boolean {
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                // The go-top button is shown only once the last visible position reaches 10.
                return layoutManager != null && layoutManager.findLastVisibleItemPosition() >= 10
            }

            override fun onGoTopClick() {
                recyclerView.scrollToPosition(0)
            }
        }
        goTopHelper = GoTopController(view.findViewById(R.id.home_child_go_top), goTopCallback).apply {
            attachToRecyclerView(recyclerView)
        }

        // Builds the float window container over the right-side layout, passing it a fixed page
        // parameter map.
        floatWindowHelper = FloatWindowContainer(requireActivity(), view.findViewById<LinearLayout>(R.id.home_child_right_float_container), mapOf("page_sn" to "109433"))
    }

    private fun loadData() {
        // A single listId is shared by the first goods page and, on tab 0, the subsidy list.
        val newListId = generateListId()

        viewModel.loadGoodsList(optInfo.optId, true, newListId, cpsSign)

        if (tabIndex == 0) {
            viewModel.loadSubsidyGoodsList(newListId, cpsSign)
            viewModel.loadLabelIconList(cpsSign)
            viewModel.loadHongBaoUrlList(cpsSign)
            viewModel.loadFavoritePriceInfo()
            viewModel.loadCpaEntranceInfo()
        }
    }

    private fun observeViewModel() {
        with(viewModel) {
            // Success on page 1 stores the listId and resets exposure; any page then ends the
            // matching refresh or load-more, updates the no-more flag and passes the page to the
            // goods adapter.
            goodsListLiveData.observe(viewLifecycleOwner, Observer {
                it?.let { resource ->
                    when (resource.status) {
                        ResultStatus.SUCCESS -> {
                            resource.data?.let { listInfo ->
                                // 设置listId
                                if (listInfo.pageNumber == 1) {
                                    // The listId comes back from the server on page 1, and
                                    // resetting exposure makes the fresh list count as unseen.
                                    setListId(listInfo.listId)
                                    exposureHelper?.reset()
                                }

                                if (listInfo.pageNumber == 1) {
                                    refreshLayout.finishRefresh()
                                } else {
                                    refreshLayout.finishLoadMore()
                                }

                                // When hasMore is false the footer shows the no-more-data state,
                                // which the next page-1 success clears.
                                refreshLayout.setNoMoreData(!listInfo.hasMore)

                                adapter.updateGoodsList(listInfo)
                            }
                        }
                        else -> {
                            // Both are finished because the failed request could have been either
                            // a refresh or a load-more.
                            refreshLayout.finishRefresh()
                            refreshLayout.finishLoadMore()

                            if (!TextUtils.isEmpty(resource.message)) {
                                // A toast appears only when the failure carries a non-empty
                                // message.
                                ToastUtil.show(resource.message)
                            }
                        }
                    }
                }
            })

            // These header setters are given null when the response has no data or result.
            favoritePriceInfoLiveData.observe(viewLifecycleOwner, Observer {
                it?.let {
                    headerAdapter.setFavoriteInfo(it.data?.result)
                }
            })

            subsidyGoodsListLiveData.observe(viewLifecycleOwner, Observer {
                it?.let {
                    headerAdapter.setGoodsList(it.data?.result?.goodsList)
                }
            })

            labelListLiveData.observe(viewLifecycleOwner, Observer {
                it?.let {
                    headerAdapter.setIconConfigs(it.data?.result?.iconConfigVOList)
                }
            })

            hongBaoLiveData.observe(viewLifecycleOwner, Observer {
                it?.let {
                    headerAdapter.setHongBaoUrls(it.data?.result?.urlList)
                }
            })

            cpaEntranceLiveData.observe(viewLifecycleOwner, Observer {
                it?.let { entrance ->
                    headerAdapter.setCpaEntrance(entrance)
                }
            })

            // Only a success updates the float window; any other status leaves its current buttons
            // as they are.
            floatWindowLiveData.observe(viewLifecycleOwner, Observer {
                it?.let { resource ->
                    when (resource.status) {
                        ResultStatus.SUCCESS -> {
                            floatWindowHelper?.update(resource.data?.result?.floatButtonInfoVoList)
                        }
                        else -> {
                        }
                    }
                }
            })
        }
    }

    override fun onSupportVisible() {
        super.onSupportVisible()

        // Exposure is counted only while the tab is visible and is paused when it is hidden.
        exposureHelper?.start()
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()

        exposureHelper?.stop()
    }

    override fun getName(): String {
        // Includes the tab index, for example "HomeChildFragment:2", so each tab gets a distinct
        // name.
        return "HomeChildFragment:$tabIndex"
    }
}
