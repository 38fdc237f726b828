/*
 * Holds one type and number pair for each of five named order states, all nested under result_map.
 */
package com.melnodex.tuanzhang.app_personal.order.entity

data class OrderRedDotResp(
    val result_map: ResultMap
) {
    data class ResultMap(
        val order_un_pay: OrderRedDotItem,
        val order_groupping: OrderRedDotItem,
        val order_un_delivery: OrderRedDotItem,
        val order_un_receive: OrderRedDotItem,
        val order_un_comment: OrderRedDotItem
    ) {
        /**
         * Both fields are non-null Ints.
         */
        data class OrderRedDotItem(
            val type: Int,
            val number: Int
        )
    }
}
