package com.melnodex.tuanzhang.app_home.float_window

import com.google.gson.JsonElement

/**
 * type defaults to INVALID_TYPE, which is outside the supported types, so an entry sent without a
 * type is never shown.
 */
data class FloatWindowInfo(
    // 悬浮窗显示的样式类型 0：纯图 1：图文混合 2：倒计时
    val type: Int = INVALID_TYPE,
    // 悬浮窗的过期时间，到了这个时间就不再显示了
    val endTime : Long,
    // 图标，可能有值也可能没有
    val iconUrl: String?,
    // 下面的属性数值都是尺寸
    // 图标距离右边的距离
    val iconRight: Int,
    // 图标距离下边的距离
    val iconBottom: Int,
    // 图标的宽度
    val iconWidth: Int,
    // 图标的高度
    val iconHeight: Int,
    // 显示的文字内容
    val text: String?,
    // 文字字号
    val textSize: Int = 10,
    // 文字的颜色
    val textColor: String = "#ffffff",
    // 下面是文字的尺寸和位置
    // 文字距离左边的距离
    val textLeft: Int,
    // 文字距离上边的距离
    val textTop: Int,
    // 文字的宽度
    val textWidth: Int,
    // 文字的高度
    val textHeight: Int,
    // 文字的对齐方式
    val textAlign: Int = ALIGN_CENTER,
    // 点击悬浮窗后跳转的链接
    val clickUrl: String?,
    // 是否在活动有效期结束后不再显示
    val hideOnEnd: Boolean,
    // 点击之后是否隐藏
    val hideOnClick: Boolean,
    // 用于统计的参数
    val trackParam: JsonElement?
){
    /**
     * TYPE_* are the values of type and ALIGN_* the values of textAlign; other values are filtered
     * out or unhandled.
     */
    companion object {
        const val INVALID_TYPE = -1
        const val TYPE_IMAGE = 0
        const val TYPE_MIXED = 1
        const val TYPE_COUNTDOWN = 2

        const val ALIGN_CENTER = 0
        const val ALIGN_LEFT = 1
        const val ALIGN_RIGHT = 2
    }
}
