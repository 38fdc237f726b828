/*
 * Wraps one goods page with mutable paging state: page number, more-flag and list id.
 */
package com.melnodex.tuanzhang.base.entity

data class GoodsListInfo(
        val goodsList: List<Goods>,
        var pageNumber: Int = 0,
        var hasMore: Boolean = true,
        var listId: String = ""
)
