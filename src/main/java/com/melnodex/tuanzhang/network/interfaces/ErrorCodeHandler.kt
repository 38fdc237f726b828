/*
 * Router module service that takes an error code and optional JSON and answers with a Boolean;
 * NAME is its string constant.
 */
package com.melnodex.tuanzhang.network.interfaces

import com.valdanor.router.ModuleService
import org.json.JSONObject

interface ErrorCodeHandler: ModuleService {
    fun handleErrorCode(errCode: Int, json: JSONObject?): Boolean

    companion object {
        const val NAME: String = "ErrorCodeHandler"
    }
}
