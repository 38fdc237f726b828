/*
 * Wraps a user lookup result with a success flag and error details.
 */
package com.melnodex.tuanzhang.base.entity

data class UserInfoResp (
        val success: Boolean,
        val errorCode: Int,
        val errorMsg: String?,
        val result: UserInfo?
)
