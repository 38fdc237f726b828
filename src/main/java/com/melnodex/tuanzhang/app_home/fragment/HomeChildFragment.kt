/*
 * Shows one home tab's goods feed as a pull-to-refresh RecyclerView, with header rows from a
 * header adapter placed before paged goods rows. onCreate reads the tab index, option info and
 * sign from the arguments, and every later request and both adapters depend on them. After the
 * view is built, observers are attached and then the first request goes out. Goods results drive
 * the refresh and load-more state, the list id and exposure resets, while the price and subsidy
 * results fill the header. Pull-to-refresh and scrolling near the end both call loadGoods and
 * differ only in the first-page flag.
 */
package com.melnodex.tuanzhang.app_home.fragment

import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.app_home.R
import com.melnodex.tuanzhang.app_home.fragment.adapter.GoodsAdapter
import com.melnodex.tuanzhang.app_home.fragment.adapter.HeaderAdapter
import com.melnodex.tuanzhang.app_home.fragment.entity.HomeCpsSign
import com.melnodex.tuanzhang.app_home.fragment.entity.HomeOpt
import com.melnodex.tuanzhang.app_home.fragment.favorite.entity.FavoritePriceInfoResp
import com.melnodex.tuanzhang.app_home.fragment.subsidy.entity.SubsidyGoodsListResp
import com.melnodex.tuanzhang.app_home.fragment.viewmodel.HomeChildViewModel
import com.melnodex.tuanzhang.base.entity.ListResult
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.base_widget.exposure.ExposureHelper
import com.melnodex.tuanzhang.base_widget.recycler.ConcatAdapter
import com.melnodex.tuanzhang.base_widget.recycler.OnLoadMoreListener
import com.melnodex.tuanzhang.base_widget.refresh.ClassicsFooter
import com.melnodex.tuanzhang.base_widget.refresh.ClassicsHeader
import com.melnodex.tuanzhang.network.resource.ApiResource
import com.melnodex.tuanzhang.network.resource.ResourceStatus
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valdanor.pinduoduo.basekit.util.ScreenUtil

class HomeChildFragment : BaseFragment() {
    private var tabIndex: Int = 0

    private lateinit var optInfo: HomeOpt

    private lateinit var cpsSign: HomeCpsSign

    private lateinit var refreshLayout: SmartRefreshLayout

    private lateinit var recyclerView: RecyclerView

    private lateinit var noNetworkView: View

    private lateinit var headerAdapter: HeaderAdapter

    private lateinit var adapter: GoodsAdapter

    private var impressionHelper: ExposureHelper? = null

    /**
     * The view model is scoped to this fragment's own store, so each tab instance keeps separate
     * paging state.
     */
    private val viewModelDelegate = createViewModelLazy(
        HomeChildViewModel::class,
        {
            viewModelStore
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // headerAdapter is built here, before any view exists, so it outlives view recreation,
        // unlike the goods adapter built in initViews.
        arguments?.let {
            tabIndex = it.getInt(TAB_INDEX)
            optInfo = it.getParcelable(OPT_INFO)!!
            cpsSign = it.getParcelable(CPS_SIGN)!!
            headerAdapter = HeaderAdapter(cpsSign)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.c_home_fragment_child, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    /**
     * Observers are attached before requestData so the responses of the first request have a
     * receiver.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observeViewModel()
        requestData()
    }

    private fun initViews(view: View) {
        setStatusBarForegroundColor(false)
        refreshLayout = view.findViewById(R.id.c_home_child_refresh)
        recyclerView = view.findViewById(R.id.c_home_child_goods_list)
        noNetworkView = view.findViewById(R.id.c_home_child_no_network)
        refreshLayout.setOnRefreshListener {
            requestData()
        }
        refreshLayout.setRefreshHeader(ClassicsHeader(requireContext()))
        refreshLayout.setRefreshFooter(ClassicsFooter(requireContext()))
        recyclerView.layoutManager = LinearLayoutManager(context)
        // A new GoodsAdapter is made for each view. The ConcatAdapter puts header rows first, so
        // goods rows sit after all header positions.
        adapter = GoodsAdapter(cpsSign, recyclerView)
        recyclerView.adapter = ConcatAdapter(headerAdapter, adapter)
        recyclerView.addOnScrollListener(object : OnLoadMoreListener() {
            override fun onLoadMore() {
                // Passes false as the first-page flag, along with the listId saved from the last
                // page-1 result, so later pages continue that same list.
                viewModel.loadGoods(optInfo.optId, false, listId, cpsSign)
            }

            override fun hasMore(): Boolean {
                // Load-more triggering stops whenever the view model reports no further pages.
                return viewModel.canLoadMore()
            }
        })
        // Adds spacing below header items only
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Views without an adapter position, such as ones being removed, get no offset.
                val position = parent.getChildAdapterPosition(view)
                if (position == RecyclerView.NO_POSITION) {
                    return
                }
                // The type is read from the concatenated adapter using the global position, so
                // header and goods types are checked across the whole list.
                val viewType = parent.adapter!!.getItemViewType(position)
                if (headerAdapter.isHeaderType(viewType)) {
                    outRect[0, 0, 0] = ScreenUtil.dip2px(8f)
                }
            }
        })
        // Exposure tracking is reset on each first page and paused or resumed with the fragment's
        // visibility.
        impressionHelper = ExposureHelper(adapter, recyclerView, adapter)
    }

    private fun requestData() {
        // Each refresh gets a fresh list id, shared by the goods and subsidy requests. Only the
        // tab at index 0 also loads subsidy goods and calls preload.
        val listId = generateListId()
        viewModel.loadGoods(optInfo.optId, true, listId, cpsSign)
        if (tabIndex == 0) {
            viewModel.loadSubsidy(listId, cpsSign)
            viewModel.preload()
        }
    }

    private fun observeViewModel() {
        viewModel.goodsLiveData()
            .observe(viewLifecycleOwner, Observer<ApiResource<ListResult>> {
                if (it != null) {
                    when (it.status) {
                        ResourceStatus.SUCCESS -> {
                            it.data?.let { result ->
                                if (result.page == 1) {
                                    listId = result.listId
                                    impressionHelper?.reset()
                                }
                                // Example: a page 1 result with isLast false ends the refresh and
                                // enables load-more. A following page 2 with isLast true ends the
                                // load-more and disables it.
                                if (result.page == 1) {
                                    refreshLayout.finishRefresh()
                                } else {
                                    refreshLayout.finishLoadMore()
                                }
                                refreshLayout.setEnableLoadMore(!result.isLast)
                                adapter.setData(result)
                            }
                        }
                        else -> {
                            // Any status other than SUCCESS stops both the refresh and load-more
                            // animations, whichever was running. A toast appears only when a
                            // message is present.
                            refreshLayout.finishRefresh()
                            refreshLayout.finishLoadMore()
                            if (!TextUtils.isEmpty(it.message)) {
                                ToastUtil.show(it.message)
                            }
                        }
                    }
                }
            })
        viewModel.favoritePriceLiveData()
            .observe(viewLifecycleOwner, Observer<ApiResource<FavoritePriceInfoResp>> {
                if (it != null) {
                    // A missing data or result is passed on as null instead of being skipped.
                    headerAdapter.setPriceInfo(it.data?.result)
                }
            })
        viewModel.subsidyLiveData()
            .observe(viewLifecycleOwner, Observer<ApiResource<SubsidyGoodsListResp>> {
                if (it != null) {
                    // A missing result or goods list also reaches the header adapter as null.
                    headerAdapter.setSubsidyGoods(it.data?.result?.goodsList)
                }
            })
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Exposure counting follows support visibility, so it pauses while another tab or page is
        // showing.
        impressionHelper?.resume()
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        impressionHelper?.pause()
    }

    override fun getName(): String {
        // The name carries the tab index, for example "HomeChildFragment:2" for the third tab.
        return "HomeChildFragment:" + tabIndex
    }

    private val viewModel: HomeChildViewModel by viewModelDelegate

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Argument keys: whoever creates this fragment must put option info and sign under these
         * keys, because onCreate unwraps them with !!.
         */
        private const val TAB_INDEX = "tab_index"

        private const val OPT_INFO = "opt_info"

        private const val CPS_SIGN = "cps_sign"
    }
}
