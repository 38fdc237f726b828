/*
 * Holds a recommended-goods response: success flag, error code and message, and nullable goods
 * list.
 */
package com.melnodex.tuanzhang.app_personal.recommend

import com.melnodex.tuanzhang.base.entity.Goods

data class RecGoodsListResp(
    val success: Boolean,
    val errorCode: Int,
    val errorMsg: String?,
    val result: Result?
) {

    data class Result(
        val goodsList: List<Goods>?
    )

}
