/*
 * Result record that JSApiRequestHttpApi serializes to JSON for the page on both success and
 * failure.
 */
package com.melnodex.tuanzhang.jsapi.httpapi

import org.json.JSONObject

data class RequestHttpApiResponse(
    val error: String?,
    val statusCode: Int,
    val header: JSONObject?,
    val body: String?
)
