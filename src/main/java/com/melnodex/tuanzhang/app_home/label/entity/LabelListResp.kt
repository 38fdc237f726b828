/*
 * Models a label-list API response; its optional result holds icon configs with image, text, link,
 * tag sizing and style.
 */
package com.melnodex.tuanzhang.app_home.label.entity

data class LabelListResp(
    val success: Boolean,
    val errorCode: Int,
    val errorMsg: String?,
    val result: Result?
) {
    /**
     * The list itself may be null, not just empty.
     */
    data class Result(val iconConfigVOList: List<IconConfigVo>?) {
        data class IconConfigVo(
            val image: String?,
            val text: String?,
            val url: String?,
            val tagIcon: String?,
            val tagHeight: Int?,
            val tagWidth: Int?,
            val iconId: String?,
            val extMap: ExtMap?
        ) {
            data class ExtMap(val tagStyle: String?)
        }
    }

}
