/*
 * Response wrapper with a success flag, error code and message, and an optional HomeOpt list.
 */
package com.melnodex.tuanzhang.app_home.entity

data class HomeOptResp(
        val success: Boolean,
        val errorCode: Int,
        val errorMsg: String?,
        val result: List<HomeOpt>?
)
