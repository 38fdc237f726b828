/*
 * Parses the searchCpaGoods reply. Both result and its goodsList may be null and need checking
 * before use.
 */
package com.melnodex.tuanzhang.app_home.cpa.entity

import com.melnodex.tuanzhang.base.entity.Goods

data class HomeCpaGoodsResp(
    val success: Boolean,
    val errorCode: Int,
    val errorMsg: String?,
    val result: Result?
) {
    data class Result(
        val goodsList: List<Goods>?
    )
}
