package com.melnodex.tuanzhang.app_flutter.req

/**
 * 用于保存图片的请求
 */

data class FlutterSaveImageReq(val imageUrl: String?) // 图片网址
