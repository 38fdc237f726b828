package com.melnodex.tuanzhang.app_home.float_window

/**
 * 是否支持该类型的悬浮窗
 */
fun FloatWindowInfo.isSupported(type: Int) = type in listOf(
    FloatWindowInfo.TYPE_IMAGE, FloatWindowInfo.TYPE_MIXED, FloatWindowInfo.TYPE_COUNTDOWN
)
