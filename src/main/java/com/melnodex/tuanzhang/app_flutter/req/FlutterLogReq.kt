package com.melnodex.tuanzhang.app_flutter.req

/**
 * 用于打印日志
 */
data class FlutterLogReq(
    val level: String,
    val tag: String,
    val msg: String,
)
