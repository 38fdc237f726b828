/*
 * Pairs a page-loaded flag with optional dismiss parameters held as JSON.
 */
package com.melnodex.tuanzhang.jsapi.launchHighlayerPage

import org.json.JSONObject

data class LaunchHighLayerPageResp(
    val pageLoaded: Boolean,
    val dismissParams: JSONObject?
)
