/*
 * Replies with the host fragment's search query as {"query": ...}, using an empty string when
 * there is none so the key is always present.
 */
package com.melnodex.tuanzhang.jsapi.getNavigationSearchBar

import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import org.json.JSONObject

class JSApiGetNavigationSearchBar(funcName: String) : JSApiBase(funcName) {

    override fun invoke(jsApiContext: JSApiContext, identifier: Long, params: String) {
        val fragment = jsApiContext.fragment
        val query = fragment.searchQuery ?: ""
        val result = JSONObject()
        result.put("query", query)
        evaluateJS(jsApiContext, identifier, result.toString())
    }

}
