/*
 * Subsidy goods response: a success flag, an error code and message, and an optional result
 * holding goods.
 */
package com.melnodex.tuanzhang.app_home.subsidy.entity

import com.melnodex.tuanzhang.base.entity.Goods

data class SubsidyGoodsListResp(
    val success: Boolean,
    val errorCode: Int,
    val errorMsg: String?,
    val result: Result?
) {

    data class Result(
        val goodsList: List<Goods>?
    )

}
