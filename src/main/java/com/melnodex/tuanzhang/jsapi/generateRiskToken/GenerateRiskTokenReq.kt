/*
 * Carries the request parts a page sends so risk headers can be computed for it.
 */
package com.melnodex.tuanzhang.jsapi.generateRiskToken

data class GenerateRiskTokenReq(
    val requestHost: String?,
    val requestPath: String?,
    val httpBody: String?,
    val queryString: String?,
    val isFormBody: Boolean)
