/*
 * Parses the queryCpaEntrance reply. result is nullable, so check success and result before
 * reading the permission flag or links.
 */
package com.melnodex.tuanzhang.app_home.cpa.entity

data class HomeCpaEntranceResp(
    val success: Boolean,
    val errorCode: Int,
    val errorMsg: String?,
    val result: Result?
) {
    data class Result(
        val hasPermissionCpaActivity: Boolean,
        val headImageUrl: String?,
        val jumpUrl: String?,
    )
}
