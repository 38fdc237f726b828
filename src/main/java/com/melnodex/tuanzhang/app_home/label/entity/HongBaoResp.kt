/*
 * Models a red-packet API response: status, error details, and an optional list of URLs.
 */
package com.melnodex.tuanzhang.app_home.label.entity

//红包API Resp
data class HongBaoResp(
    val success:Boolean,
    val errorCode:Int,
    val errorMsg:String?,
    val result:Result?
){
    data class Result(val urlList:List<Url>){
        data class Url(val url:String)
    }
}
