/*
 * Describes the home CPA entrance shown to users: success and permission flags, plus a nullable
 * image, jump link and goods list.
 */
package com.melnodex.tuanzhang.app_home.cpa.entity

import com.melnodex.tuanzhang.base.entity.Goods

data class HomeCpaEntrance(
    val success: Boolean,
    val hasPermission: Boolean,   // 是否有权限
    val headImageUrl: String?, // 入口图片地址
    val jumpUrl: String?, // 活动跳转链接
    val goodsList: List<Goods>?, // 商品列表
)
