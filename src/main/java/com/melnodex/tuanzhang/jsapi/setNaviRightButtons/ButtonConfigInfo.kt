/*
 * Holds one navigation button's settings parsed from a bridge request, plus the click handler that
 * answers the page.
 */
package com.melnodex.tuanzhang.jsapi.setNaviRightButtons

import com.melnodex.tuanzhang.entity.title.ClickCallback

data class ButtonConfigInfo(
    val type: Int,
    val callbackId: String?,
    val text: String?,
    val textColor: String?,
    val textFontSize: Float,
    val imageBase64Data: String?,
    val imageUrl: String?,
    val imageWidth: Int,
    val imageHeight: Int,
    val onCallback: ClickCallback?
)
