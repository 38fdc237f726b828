/*
 * Reply body whose callbackId stays null in the no-fragment failure reply.
 */
package com.melnodex.tuanzhang.jsapi.setNaviRightButtons

data class JSApiSetNaviRightButtonsResponse(
    val callbackId: String? = null
)
