/*
 * Response wrapper with a success flag, error fields and an optional result whose type takes the
 * HAS_CHEAP or NO_CHEAP values.
 */
package com.melnodex.tuanzhang.app_home.favorite.entity

data class FavoritePriceInfoResp(
    val success: Boolean,
    val errorCode: Int,
    val errorMsg: String?,
    val result: Result?
){
    data class Result(
        val amount: Long,
        val redPoint: Boolean?,
        // 1: 有优惠价可领取  2:没有优惠价
        val type: Int
    ){
        companion object {
            const val HAS_CHEAP = 1
            const val NO_CHEAP = 2
        }
    }
}
