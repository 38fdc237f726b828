/*
 * Wraps the home screen's backend endpoints as suspend calls, so each must run inside a coroutine.
 * Each method joins HostConfig's apiHost with a fixed path and hands RequestHandler the URL, an
 * optional JSON body and the response class to parse into, returning a Resource of that type. The
 * host is read again on every call, so a host change applies to the next request. The class holds
 * no state and the methods do not depend on each other, so they can be called in any order.
 */
package com.melnodex.tuanzhang.app_home.api

import com.melnodex.tuanzhang.app_home.cpa.entity.HomeCpaEntranceResp
import com.melnodex.tuanzhang.app_home.cpa.entity.HomeCpaGoodsResp
import com.melnodex.tuanzhang.app_home.entity.HomeOptResp
import com.melnodex.tuanzhang.app_home.entity.HomeSearchKeywordResp
import com.melnodex.tuanzhang.app_home.entity.OptGoodsListResp
import com.melnodex.tuanzhang.app_home.favorite.entity.FavoritePriceInfoResp
import com.melnodex.tuanzhang.app_home.float_window.FloatWindowResp
import com.melnodex.tuanzhang.app_home.label.entity.HongBaoResp
import com.melnodex.tuanzhang.app_home.label.entity.LabelListResp
import com.melnodex.tuanzhang.app_home.subsidy.entity.SubsidyGoodsListResp
import com.melnodex.tuanzhang.base.cpssign.entity.CpsSign
import com.melnodex.tuanzhang.network.RequestHandler
import com.melnodex.tuanzhang.network.host.HostConfig
import com.melnodex.tuanzhang.network.resource.Resource
import org.json.JSONArray
import org.json.JSONObject

class HomeApi {

    companion object {

    }

    /**
     * Plain GET with no parameters.
     */
    suspend fun queryOptList(): Resource<HomeOptResp> {
        val requestUrl = HostConfig.getInstance().apiHost + "/api/jinbao/h5_weak_auth/goods/query_opt_list"
        return RequestHandler.get(requestUrl, HomeOptResp::class.java)
    }

    suspend fun queryOptGoodsList(
        optId: Long,
        pageNum: Int,
        pageSize: Int,
        listId: String?,
        sign: CpsSign,
    ): Resource<OptGoodsListResp> {
        // With org.json, putting a null value removes the key, so a null listId is left out of the
        // body rather than sent as JSON null. The pid comes from the CpsSign. cmsSceneGroup and
        // interfaceScene are constants sent on every call.
        val param = JSONObject().apply {
            put("optId", optId)
            put("pageNum", pageNum)
            put("pageSize", pageSize)
            put("listId", listId)
            put("_exfo_pid", sign.pid)
            put("cmsSceneGroup", 1)
            put("interfaceScene", 20)
        }
        val requestUrl = HostConfig.getInstance().apiHost + "/api/jinbao/h5_weak_auth/goods/query_goods_list_by_opt_id_c_v2"
        return RequestHandler.post(requestUrl, param, OptGoodsListResp::class.java)
    }

    /**
     * Always asks for the first page of four items. The page index is sent under both pageNumber
     * and pageNum, and activityTags is an array holding the single tag 7.
     */
    suspend fun querySubsidyGoodsList(
        listId: String?,
        cpsSign: String,
        pid: String?,
    ) : Resource<SubsidyGoodsListResp> {
        // A null listId or pid is dropped from the body, as in queryOptGoodsList, but cpsSign is
        // non-null and always present.
        val param = JSONObject().apply {
            put("pageNumber", 1)
            put("pageNum", 1)
            put("pageSize", 4)
            put("listId", listId)
            put("cpsSign", cpsSign)
            put("_exfo_pid", pid)
            put("activityTags", JSONArray().apply {
                put(7)
            })
        }
        val requestUrl = HostConfig.getInstance().apiHost + "/api/jinbao/h5_weak_auth/goods/query_recommend_goods"
        return RequestHandler.post(requestUrl, param, SubsidyGoodsListResp::class.java)
    }

    /**
     * When pid is null the body ends up as an empty JSON object.
     */
    suspend fun queryLabelList(pid: String?): Resource<LabelListResp> {
        val param = JSONObject().apply {
            put("_exfo_pid", pid)
        }
        val requestUrl = HostConfig.getInstance().apiHost + "/api/jinbao/captain/query_icon_list"
        return RequestHandler.post(requestUrl, param, LabelListResp::class.java)
    }

    suspend fun queryHongBao(
        sign: CpsSign
    ) : Resource<HongBaoResp> {
        // Only the cpsSign string of the CpsSign is sent. Its pid is not, unlike
        // queryOptGoodsList.
        val param = JSONObject().apply {
            put("cpsSign", sign.cpsSign)
        }
        val requestUrl = HostConfig.getInstance().apiHost + "/api/jinbao/wechat/redpacket/query_url_by_mall_sign"
        return RequestHandler.post(requestUrl, param, HongBaoResp::class.java)
    }

    suspend fun queryFavoritePriceInfo() : Resource<FavoritePriceInfoResp> {
        // Posts an empty JSON object rather than null, unlike queryCpaEntrance.
        val param = JSONObject()
        val requestUrl = HostConfig.getInstance().apiHost + "/api/jinbao/duo_goods/favorite/discount"
        return RequestHandler.post(requestUrl, param, FavoritePriceInfoResp::class.java)
    }

    suspend fun queryTopKeywords(): Resource<HomeSearchKeywordResp> {
        val requestUrl = HostConfig.getInstance().apiHost + "/api/jinbao/h5_weak_auth/goods/query_top_keywords"
        return RequestHandler.get(requestUrl, HomeSearchKeywordResp::class.java)
    }

    suspend fun queryFloatWindow(sceneCodeList: List<Int>) : Resource<FloatWindowResp> {
        val requestUrl = HostConfig.getInstance().apiHost + "/api/jinbao/captain/query_float_button"
        // Codes are copied in list order, so an empty list sends "sceneCodeList": [] instead of
        // omitting the key.
        val param = JSONObject().apply {
            put("sceneCodeList", JSONArray().apply {
                sceneCodeList.forEach {
                    put(it)
                }
            })
        }
        return RequestHandler.post(requestUrl, param, FloatWindowResp::class.java)
    }

    suspend fun queryCpaEntrance(): Resource<HomeCpaEntranceResp> {
        val requestUrl = HostConfig.getInstance().apiHost + "/api/jinbao/captain/cpa/query_landing_page_entry"
        // Posts with a null body. How that request is formed is left to RequestHandler.
        return RequestHandler.post(requestUrl, null, HomeCpaEntranceResp::class.java)
    }

    suspend fun searchCpaGoods(business: String): Resource<HomeCpaGoodsResp> {
        val requestUrl = HostConfig.getInstance().apiHost + "/api/jinbao/h5_auth/goods/search"
        // The business string is the only search field sent. No paging or sign is added here.
        val param = JSONObject().apply {
            put("business", business)
        }
        return RequestHandler.post(requestUrl, param, HomeCpaGoodsResp::class.java)
    }
}
