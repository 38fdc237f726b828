package com.melnodex.tuanzhang.app_flutter.req

/**
 * 用于在Flutter产生Crash的时候，通知软件产生Crash
 */

data class FlutterPostCatchedExceptionReq(
    val crashMessage: String,
    val crashDetail: String
)
