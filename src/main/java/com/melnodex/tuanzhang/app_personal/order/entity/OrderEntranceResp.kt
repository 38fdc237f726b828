/*
 * Wraps an optional list of order entrance entries together with a success flag and error details.
 */
package com.melnodex.tuanzhang.app_personal.order.entity

data class OrderEntranceResp(
    val success: Boolean,
    val errorCode: Int,
    val errorMsg: String?,
    val result: Result?
) {
    data class Result(
        val iconList: List<OrderEntranceInfo>?
    )
}
