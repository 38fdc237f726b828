/*
 * Loads the home tab's goods pages and side panels through HomeApi in viewModelScope coroutines
 * and posts each result to its own LiveData for the screen to observe. Only the goods list keeps
 * state between calls: page and loading are read and updated by loadGoodsList. The other loaders
 * are independent and post whatever the repository returns. The CPA entrance runs two requests at
 * once and merges them into one HomeCpaEntrance.
 */
package com.melnodex.tuanzhang.app_home.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melnodex.tuanzhang.app_home.api.HomeApi
import com.melnodex.tuanzhang.app_home.cpa.entity.HomeCpaEntrance
import com.melnodex.tuanzhang.app_home.favorite.entity.FavoritePriceInfoResp
import com.melnodex.tuanzhang.app_home.float_window.FloatWindowResp
import com.melnodex.tuanzhang.app_home.label.entity.HongBaoResp
import com.melnodex.tuanzhang.app_home.label.entity.LabelListResp
import com.melnodex.tuanzhang.app_home.subsidy.entity.SubsidyGoodsListResp
import com.melnodex.tuanzhang.base.cpssign.entity.CpsSign
import com.melnodex.tuanzhang.base.entity.GoodsListInfo
import com.melnodex.tuanzhang.network.resource.Resource
import com.melnodex.tuanzhang.network.resource.ResultStatus
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HomeChildViewModel : ViewModel() {

    /**
     * Advanced only after a successful response, so a failed load asks for the same page again
     * next time.
     */
    private var page = 0 //当前页
    /**
     * Goes true when a goods load starts and false 300 ms after its result is posted; only this
     * class can set it.
     */
    var loading = false //加载中
        private set
    private val repository = HomeApi()

    val goodsListLiveData = MutableLiveData<Resource<GoodsListInfo>>() //首页商品列表
    val favoritePriceInfoLiveData = MutableLiveData<Resource<FavoritePriceInfoResp>>() //收藏价格信息
    val subsidyGoodsListLiveData = MutableLiveData<Resource<SubsidyGoodsListResp>>() //补贴商品列表
    val labelListLiveData = MutableLiveData<Resource<LabelListResp>>() //标签列表
    val hongBaoLiveData = MutableLiveData<Resource<HongBaoResp>>() //红包
    val cpaEntranceLiveData = MutableLiveData<HomeCpaEntrance>() //cpa入口
    val floatWindowLiveData = MutableLiveData<Resource<FloatWindowResp>>() //浮窗

    fun loadGoodsList(id: Long, refresh: Boolean, listId: String, cpsSign: CpsSign) {
        viewModelScope.launch {
            loading = true
            // With page 3, refresh false requests page 4, while refresh true requests page 1
            // whatever page holds.
            val newPage = if (refresh) 1 else page + 1
            val result = repository.queryOptGoodsList(id, newPage, PAGE_SIZE, listId, cpsSign)
            when (result.status) {
                ResultStatus.SUCCESS -> {
                    page = newPage
                    val goodsListInfo = GoodsListInfo(ArrayList())
                    goodsListInfo.listId = listId
                    goodsListInfo.pageNumber = newPage //当前页
                    val list = result.data?.result?.goodsList
                    // An empty or missing list sets hasMore false, and that ends paging; the item
                    // count is never compared with PAGE_SIZE.
                    goodsListInfo.hasMore = !list.isNullOrEmpty()
                    // The list is added to the ArrayList created just above, hence the cast.
                    if (!list.isNullOrEmpty()) {
                        (goodsListInfo.goodsList as ArrayList).addAll(list)
                    }
                    goodsListLiveData.value = Resource.success(goodsListInfo)
                }

                else -> {
                    // A failure posts ERROR with null data, code -1 and a message, and leaves page
                    // unchanged.
                    goodsListLiveData.value = Resource(ResultStatus.ERROR, null, -1, "请求失败")
                }
            }
            // Keeps loading true briefly after the post, so a load triggered straight away by the
            // new data sees loading still set.
            delay(300)
            loading = false
        }
    }

    /** 收藏商品价格信息 **/
    fun loadFavoritePriceInfo() {
        viewModelScope.launch {
            favoritePriceInfoLiveData.value = repository.queryFavoritePriceInfo()
        }
    }

    /** 补贴商品列表 **/
    fun loadSubsidyGoodsList(listId: String, cpsSign: CpsSign) {
        viewModelScope.launch {
            subsidyGoodsListLiveData.value = repository.querySubsidyGoodsList(listId, cpsSign.cpsSign, cpsSign.pid)
        }
    }

    /** 标签图标列表 **/
    fun loadLabelIconList(cpsSign: CpsSign) {
        viewModelScope.launch {
            labelListLiveData.value = repository.queryLabelList(cpsSign.pid)
        }
    }

    /** 红包 **/
    fun loadHongBaoUrlList(cpsSign: CpsSign) {
        viewModelScope.launch {
            hongBaoLiveData.value = repository.queryHongBao(cpsSign)
        }
    }

    /**
     * 查询cpa入口
     */
    fun loadCpaEntranceInfo() {
        viewModelScope.launch {
            // Both requests start before either is awaited, so they run concurrently.
            val entranceDeferred = async { repository.queryCpaEntrance() }
            val goodsDeferred = async { repository.searchCpaGoods("captainCashGiftEntranceGoods") }

            val entranceResult = entranceDeferred.await()
            val goodsResult = goodsDeferred.await()
            // If either request fails, nothing is posted and observers keep the previous entrance
            // value.
            if (entranceResult.status == ResultStatus.SUCCESS && goodsResult.status == ResultStatus.SUCCESS) {
                val entranceData = entranceResult.data
                val goodsData = goodsResult.data
                // Null bodies count as false, so isSuccess holds only when both responses report
                // success.
                val isSuccess = entranceData?.success == true && goodsData?.success == true
                val hasPermissionCpaActivity = entranceData?.result?.hasPermissionCpaActivity == true
                val headImageUrl = entranceData?.result?.headImageUrl
                val jumpUrl = entranceData?.result?.jumpUrl
                val goodsList = goodsData?.result?.goodsList
                cpaEntranceLiveData.value = HomeCpaEntrance(isSuccess, hasPermissionCpaActivity, headImageUrl, jumpUrl, goodsList)
            }

        }
    }

    /**
     * 浮窗
     */
    fun loadFloatWindowInfo() {
        viewModelScope.launch {
            floatWindowLiveData.value = repository.queryFloatWindow(listOf(1))
        }
    }

    companion object {
        /**
         * Sent as the page size on every goods list request.
         */
        const val PAGE_SIZE = 20
    }
}
