package com.melnodex.tuanzhang.app_flutter.req

/**
 * 用于分享的请求
 */

data class FlutterShareReq(
    val shareType: Int,     // 分享类型，见 ShareType 的枚举
    val shareFriendType: Int,
    val title: String,      // 标题
    val desc: String,       // 描述
    val link: String,       // 链接地址，
    val goodsImageUrl:String,   // 分享的图片链接，
    val qrImageUrl:String,   // 二维码分享的图片链接，
    val imageUrls: List<String>?,   // 分享的图片列表
    val groupId:Int,    //拼团Id
    val groupExtra:MutableMap<String, String>?,//拼团链接拼接的参数
                    val coupon: Int,
    val price: Int,
    val copyToClipboard: Boolean    // 是否复制到粘贴板
)
