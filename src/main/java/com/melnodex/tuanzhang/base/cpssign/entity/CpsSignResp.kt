/*
 * Response envelope, of which CpsSignManager keeps only result.
 */
package com.melnodex.tuanzhang.base.cpssign.entity

data class CpsSignResp(
        val success: Boolean,
        val errorCode: Int,
        val errorMsg: String?,
        val result: CpsSign?
)
