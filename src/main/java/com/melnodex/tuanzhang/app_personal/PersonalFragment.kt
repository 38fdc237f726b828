/*
 * Shows a personal page in one RecyclerView inside a pull-to-refresh layout: a full-width header
 * section from PersonalAdapter followed by a two-column, paged goods list from GoodsListAdapter,
 * joined by ConcatAdapter. refreshList fires the user-info, order-entrance, red-dot and first-page
 * goods requests on PersonalViewModel, and the LiveData observers push each result into the
 * adapters and close the refresh or load-more indicator. Scrolling near the end asks for the next
 * page using the listId taken from the last first page. A refresh runs when the view is created,
 * on pull, on a change to logged in, and on every resume after the first.
 */
package com.melnodex.tuanzhang.app_personal

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.api.ILoginService
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.app_personal.adapter.GoodsListAdapter
import com.melnodex.tuanzhang.app_personal.adapter.PersonalAdapter
import com.melnodex.tuanzhang.app_personal.order.entity.OrderEntranceResp
import com.melnodex.tuanzhang.app_personal.order.entity.OrderRedDotResp
import com.melnodex.tuanzhang.app_personal.status.PersonalViewModel
import com.melnodex.tuanzhang.base.cpssign.CpsSignManager
import com.melnodex.tuanzhang.base.entity.GoodsListInfo
import com.melnodex.tuanzhang.base.entity.UserInfoResp
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.base_widget.adapter.ConcatAdapter
import com.melnodex.tuanzhang.base_widget.adapter.LoadMoreScrollListener
import com.melnodex.tuanzhang.base_widget.impr.ImprManager
import com.melnodex.tuanzhang.base_widget.refresh.LoadMoreFooter
import com.melnodex.tuanzhang.base_widget.refresh.RefreshHeader
import com.melnodex.tuanzhang.login.LoginServiceHelper
import com.melnodex.tuanzhang.network.resource.Resource
import com.melnodex.tuanzhang.network.resource.ResultStatus
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valdanor.tracking.EventTracker
import kotlinx.coroutines.launch

class PersonalFragment : BaseFragment(), ILoginService.LoginStatusListener {

    /**
     * viewModels() scopes the ViewModel to this fragment, so its LiveData and loading flag outlive
     * view recreation.
     */
    private val viewModel: PersonalViewModel by viewModels()

    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var recyclerView: RecyclerView

    private lateinit var headerAdapter: PersonalAdapter
    private lateinit var recGoodsAdapter: GoodsListAdapter

    /**
     * Created at the end of initRecyclerView; started and stopped with page visibility and reset
     * whenever a first goods page arrives.
     */
    private var loadMoreHelper: ImprManager? = null
    /**
     * Lets onResume skip the first resume, because onViewCreated has already called refreshList.
     */
    private var firstResume = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.personal_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setStatusBarForegroundColor(false)
        // The views must be looked up before the init methods run, since those read the lateinit
        // fields and would throw if they were unset.
        refreshLayout = view.findViewById(R.id.c_personal_refresh)
        recyclerView = view.findViewById(R.id.c_personal_list)
        initRefreshLayout()
        initRecyclerView()
        observeLiveData()
        refreshList()

        // Registered here and removed in onDestroy; onChanged then refreshes the page after a
        // login.
        LoginServiceHelper.addLoginStatusListener(this)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        //判断是否登录
        if (!PddApp.get().isLogin()) {
            // Runs on every visible event while logged out; after a successful login, onChanged
            // reloads the data.
            ToastUtil.show("请先登录")
            LoginServiceHelper.login(PddApp.get().application)
        }
        loadMoreHelper?.start()
    }

    override fun onSupportInvisible() {
        loadMoreHelper?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        LoginServiceHelper.removeLoginStatusListener(this)
    }

    private fun initRefreshLayout() {
        refreshLayout.setOnRefreshListener {
            refreshList()
        }
        refreshLayout.setRefreshHeader(RefreshHeader(requireContext()))
        refreshLayout.setRefreshFooter(LoadMoreFooter(requireContext()))
    }

    private fun initRecyclerView() {
        headerAdapter = PersonalAdapter()
        recGoodsAdapter = GoodsListAdapter(recyclerView)
        recyclerView.adapter = ConcatAdapter(headerAdapter, recGoodsAdapter)
        val layoutManager = GridLayoutManager(context, 2)
        // Header items take the full row, goods items one column each
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Positions are global across the concatenated adapters, e.g. with 3 header items
                // positions 0–2 span both columns and position 3 starts the goods grid.
                return if (position < headerAdapter.getItemCount()) {
                    2
                } else {
                    1
                }
            }
        })
        recyclerView.layoutManager = layoutManager
        recyclerView.addOnScrollListener(object : LoadMoreScrollListener() {
            override fun onLoadMore() {
                // false marks a next-page load rather than a refresh, reusing the listId from page
                // 1.
                viewModel.fetchGoodsList(false, listId)
            }

            override fun isLoading(): Boolean {
                // The scroll listener checks this flag so a fast scroll does not issue duplicate
                // page requests.
                return viewModel.isLoading
            }
        })

        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val position = parent.getChildAdapterPosition(view)
                if (position == RecyclerView.NO_POSITION) {
                    return
                }
                // The view type comes from the concatenated adapter, so the goods index below must
                // subtract the header count.
                val viewType: Int = recyclerView.adapter?.getItemViewType(position) ?: return
                if (viewType == 1) {
                    // Example: with 3 header items, position 3 gives goodsIndex 0 (top 1dp, right
                    // 1.5dp) and position 6 gives index 3 (top 3dp, left 1.5dp), leaving a 3dp gap
                    // between the columns.
                    val goodsIndex = position - headerAdapter.getItemCount()
                    val top = if (goodsIndex < 2) {
                        ScreenUtil.dpToPx(1.0F)
                    } else {
                        ScreenUtil.dpToPx(3.0F)
                    }
                    var left = 0
                    var right = 0
                    if (goodsIndex % 2 == 0) {
                        right = ScreenUtil.dpToPx(1.5F)
                    } else {
                        left = ScreenUtil.dpToPx(1.5F)
                    }
                    outRect.set(left, top, right, 0)
                } else if (viewType == 102) {
                    // Items of view type 102 get only an 8dp top offset; any other type keeps a
                    // zero rect.
                    outRect.set(0, ScreenUtil.dpToPx(8.0F), 0, 0)
                }
            }
        })

        loadMoreHelper = ImprManager(recGoodsAdapter, recyclerView, recGoodsAdapter)
    }

    private fun observeLiveData() {
        viewModel.userInfoLiveData.observe(viewLifecycleOwner, Observer { resource: Resource<UserInfoResp>? ->
            if (resource != null) {
                // Called on every status, so the refresh spinner stops even when the request
                // fails.
                refreshLayout.finishRefresh()
                when (resource.status) {
                    ResultStatus.SUCCESS -> {
                        val resp: UserInfoResp? = resource.data
                        // A null body passes null on to the header adapter rather than skipping
                        // the update.
                        headerAdapter.setUserInfo(resp?.result)
                    }
                    else -> ToastUtil.show("请求失败")
                }
            }
        })
        viewModel.orderEntranceLiveData.observe(viewLifecycleOwner, Observer { resource: Resource<OrderEntranceResp>? ->
            if (resource != null) {
                when (resource.status) {
                    ResultStatus.SUCCESS -> headerAdapter.setOrderEntrance(resource.data)
                    else -> {}
                }
            }
        })
        viewModel.orderRedDotLiveData.observe(viewLifecycleOwner, Observer { resource: Resource<OrderRedDotResp>? ->
            if (resource != null) {
                when (resource.status) {
                    ResultStatus.SUCCESS -> headerAdapter.setOrderRedDot(resource.data)
                    else -> {}
                }
            }
        })
        viewModel.goodsListLiveData.observe(viewLifecycleOwner, Observer { resource: Resource<GoodsListInfo>? ->
            if (resource == null) {
                return@Observer
            }
            when (resource.status) {
                ResultStatus.SUCCESS -> {
                    resource.data?.let {
                        if (it.pageNumber == 1) {
                            // A new first page replaces the listId used by later page loads and
                            // clears the impression tracking state.
                            listId = it.listId
                            loadMoreHelper?.reset()
                        }
                        if (it.pageNumber == 1) {
                            refreshLayout.finishRefresh()
                        } else {
                            refreshLayout.finishLoadMore()
                        }
                        // Disables further load-more once the server reports no more pages.
                        refreshLayout.setNoMoreData(!it.hasMore)
                        recGoodsAdapter.addGoodsList(it)
                    }
                }
                else -> {
                    // A failed page only closes the load-more state; an already running refresh
                    // indicator is left open here.
                    refreshLayout.finishLoadMore()
                }
            }
        })
    }

    private fun refreshList() {
        viewModel.fetchUserInfo()
        viewModel.fetchOrderInfo()
        viewModel.queryRedDot()
        // true requests page 1 with a freshly generated id, which the id returned with that page
        // then replaces.
        viewModel.fetchGoodsList(true, generateListId())

        // The sign is fetched only when none is cached; the coroutine runs in lifecycleScope, so
        // it is cancelled when the fragment is destroyed.
        if (CpsSignManager.getCpsSign() == null) {
            lifecycleScope.launch {
                CpsSignManager.updateCpsSign()
            }
        }
    }

    override fun onChanged(isLogin: Boolean) {
        // A change to logged out triggers nothing.
        if (isLogin) {
            refreshList()
        }
    }

    override fun onResume() {
        super.onResume()
        // Every later resume reloads all four requests, so data changed on other pages appears on
        // return.
        if (!firstResume) {
            refreshList()
        }
        firstResume = false
    }

    override fun statPv() {
        EventTracker.create()
            .withPageSn("109448")
            .withOp("pv")
            .report()
    }

    override fun statEpv(fromBack: Boolean) {
        // Both reports use the same page sn; epv adds a sub-op telling a return to the page
        // ("back") from leaving it ("leave").
        EventTracker.create()
            .withPageSn("109448")
            .withOp("epv")
            .withSubOp(if (fromBack) "back" else "leave")
            .report()
    }
}
