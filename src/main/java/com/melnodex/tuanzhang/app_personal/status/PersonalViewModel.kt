/*
 * Loads the personal page's user info, order entrances, order red-dot state and recommended goods,
 * and publishes each result to its own LiveData. Every fetch is launched in viewModelScope, so it
 * is cancelled when the view model is cleared and its result is set on the main thread.
 * fetchGoodsList also tracks the last page loaded and a loading flag that callers read through
 * isLoading.
 */
package com.melnodex.tuanzhang.app_personal.status

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melnodex.tuanzhang.app_personal.order.entity.OrderEntranceResp
import com.melnodex.tuanzhang.app_personal.order.entity.OrderRedDotResp
import com.melnodex.tuanzhang.app_personal.repository.PersonalApi
import com.melnodex.tuanzhang.base.entity.Goods
import com.melnodex.tuanzhang.base.entity.GoodsListInfo
import com.melnodex.tuanzhang.base.entity.UserInfoResp
import com.melnodex.tuanzhang.network.resource.Resource
import com.melnodex.tuanzhang.network.resource.ResultStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PersonalViewModel : ViewModel() {

    private val repository = PersonalApi()
    private var loading = false
    /**
     * Last page that loaded successfully; 0 means no page has loaded yet.
     */
    private var pageNum = 0
    val isLoading: Boolean get() = loading

    val userInfoLiveData = MutableLiveData<Resource<UserInfoResp>>()
    val orderEntranceLiveData = MutableLiveData<com.melnodex.tuanzhang.network.resource.Resource<OrderEntranceResp>>()
    val orderRedDotLiveData = MutableLiveData<com.melnodex.tuanzhang.network.resource.Resource<OrderRedDotResp>>()
    val goodsListLiveData = MutableLiveData<Resource<GoodsListInfo>>()

    fun fetchUserInfo() {
        viewModelScope.launch {
            userInfoLiveData.value = repository.fetchUserInfo()
        }
    }

    fun fetchOrderInfo() {
        viewModelScope.launch {
            orderEntranceLiveData.value = repository.getOrderEntrances()
        }
    }

    fun queryRedDot() {
        viewModelScope.launch {
            orderRedDotLiveData.value = repository.fetchOrderRedDot()
        }
    }

    /**
     * The method does not check loading itself, so a caller that wants one load at a time tests
     * isLoading first.
     */
    fun fetchGoodsList(refresh: Boolean, listId: String) {
        viewModelScope.launch {
            loading = true
            // Example: with pageNum 2 and refresh false, page 3 is requested with a page size of
            // 20. pageNum only becomes 3 on success, so a failed page is requested again on the
            // next call.
            val pageNumber = if (refresh) 1 else pageNum + 1
            val result = repository.fetchRecommendGoods(pageNumber, 20, listId)
            when(result.status) {
                ResultStatus.SUCCESS -> {
                    pageNum = pageNumber
                    // The cast on the addAll line below expects goodsList to be an ArrayList, like
                    // the one passed here.
                    val goodsListInfo = GoodsListInfo(ArrayList())
                    goodsListInfo.listId = listId
                    goodsListInfo.pageNumber = pageNumber
                    val goodsList: List<Goods>? = result.data?.result?.goodsList
                    // A null or empty page sets hasMore to false; any non-empty page sets it to
                    // true.
                    goodsListInfo.hasMore = !(goodsList == null || goodsList.isEmpty())
                    if (goodsList?.isNotEmpty() == true) {
                        (goodsListInfo.goodsList as ArrayList).addAll(goodsList)
                    }
                    goodsListLiveData.value = (Resource.success(goodsListInfo))
                }
                else -> {
                    // Failure posts an ERROR resource with no data and code -1, and pageNum is
                    // left unchanged.
                    goodsListLiveData.value = Resource(ResultStatus.ERROR, null, -1, "请求失败")
                }
            }
            // short pause before further loads are allowed
            delay(300L)
            loading = false
        }
    }
}
