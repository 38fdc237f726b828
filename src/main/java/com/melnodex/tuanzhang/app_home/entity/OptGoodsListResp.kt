/*
 * Response wrapper whose optional Result nests a nullable Goods list, so readers must null-check
 * both levels.
 */
package com.melnodex.tuanzhang.app_home.entity

import com.melnodex.tuanzhang.base.entity.Goods

data class OptGoodsListResp(
        val success: Boolean,
        val errorCode: Int,
        val errorMsg: String?,
        val result: Result?
) {

    data class Result(
            val goodsList: List<Goods>?
    )
}
