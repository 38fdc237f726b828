/*
 * Response wrapper whose result holds a possibly null list of float window entries.
 */
package com.melnodex.tuanzhang.app_home.float_window

data class FloatWindowResp(
    val success: Boolean,
    val errorCode: Int,
    val errorMsg: String?,
    val result: Result?
){
    data class Result(
        val floatButtonInfoVoList: List<FloatWindowInfo>?
    )
}
