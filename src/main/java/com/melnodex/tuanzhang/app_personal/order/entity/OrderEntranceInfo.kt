package com.melnodex.tuanzhang.app_personal.order.entity

/**
 *  description :订单入口信息
 */
data class OrderEntranceInfo(val iconRes: Int, val name: String, val type: Int, val count: Int = 0)
