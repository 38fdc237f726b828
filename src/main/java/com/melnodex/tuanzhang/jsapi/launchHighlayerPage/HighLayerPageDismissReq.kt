/*
 * Parsed form of the dismiss bridge call's params, holding an optional dismissParams object.
 */
package com.melnodex.tuanzhang.jsapi.launchHighlayerPage

import org.json.JSONObject

data class HighLayerPageDismissReq(
    val dismissParams: JSONObject?
)
