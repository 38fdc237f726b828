/*
 * Gathers the requests behind the personal page. The user info, red-dot and recommendation calls
 * are suspending posts through RequestHandler to the API host, each parsed into its response
 * class. The order entrances are built locally and returned already wrapped as a success. The
 * entrance names built here must match the strings the entrance cells look up when choosing
 * red-dot counts.
 */
package com.melnodex.tuanzhang.app_personal.repository

import android.text.TextUtils
import com.melnodex.tuanzhang.app_personal.R
import com.melnodex.tuanzhang.app_personal.order.entity.OrderEntranceInfo
import com.melnodex.tuanzhang.app_personal.order.entity.OrderEntranceResp
import com.melnodex.tuanzhang.app_personal.order.entity.OrderRedDotResp
import com.melnodex.tuanzhang.app_personal.recommend.RecGoodsListResp
import com.melnodex.tuanzhang.base.entity.UserInfoResp
import com.melnodex.tuanzhang.network.RequestHandler
import com.melnodex.tuanzhang.network.host.HostConfig
import com.melnodex.tuanzhang.network.resource.Resource
import com.valdanor.melnodex.app_popup.invite.InviteCodeManager
import org.json.JSONObject

class PersonalApi {

    suspend fun fetchUserInfo(): Resource<UserInfoResp> {
        val url = HostConfig.getInstance().apiHost + "/api/jinbao/user/info";
        var storedInviteCode = InviteCodeManager.getInstance().getStoredInviteCode();
        // The invite code is sent only when one is stored; otherwise the request carries a null
        // body.
        val body: JSONObject? = if (TextUtils.isEmpty(storedInviteCode)) null else JSONObject().also {
            it.put("inviteCode", storedInviteCode)
        }
        return RequestHandler.post(url, body, UserInfoResp::class.java);
    }

    //订单icon目前无接口，直接构造数据
    fun getOrderEntrances() : Resource<OrderEntranceResp> {
        val result = ArrayList<OrderEntranceInfo>()
        // The third argument is the type appended to the orders page link. This list order is the
        // left-to-right order on screen.
        result.add(OrderEntranceInfo(R.drawable.c_personal_order_pay_ic, "待付款", 1))
        result.add(OrderEntranceInfo(R.drawable.c_personal_order_share_ic, "待分享", 5))
        result.add(OrderEntranceInfo(R.drawable.c_personal_order_delivery_ic, "待发货", 2))
        result.add(OrderEntranceInfo(R.drawable.c_personal_order_receipt_ic, "待收货", 3))
        result.add(OrderEntranceInfo(R.drawable.c_personal_order_recommend_ic, "评价", 4))
        // Wrapped as a successful result, so callers handle it the same way as fetched data.
        return Resource.success(OrderEntranceResp(true, 0, "", OrderEntranceResp.Result(result)));
    }

    //订单红点接口
    suspend fun fetchOrderRedDot() : Resource<OrderRedDotResp> {
        // The #GET suffix is part of the URL string passed to RequestHandler.post, and no body is
        // sent.
        val url = HostConfig.getInstance().apiHost + "/api/philo/v3/red_dot#GET"
        return RequestHandler.post(url, null, OrderRedDotResp::class.java);
    }

    suspend fun fetchRecommendGoods(pageNum : Int,pageSize : Int ,listId : String?): Resource<RecGoodsListResp> {
        val body = JSONObject()
        body.put("pageNum",pageNum)
        body.put("pageSize",pageSize)
        // A null listId leaves the key out, because JSONObject.put with a null value removes the
        // name.
        body.put("listId",listId)
        body.put("interfaceScene",15)
        val url = HostConfig.getInstance().apiHost + "/api/jinbao/h5_weak_auth/goods/query_goodslist_by_topsales"
        return RequestHandler.post(url, body, RecGoodsListResp::class.java)
    }

    companion object
}
