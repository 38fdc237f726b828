/*
 * Handles a page's bridge call by asking the enclosing MainFragment to show a favorite guide, then
 * sends the integer reason from the callback back to the page as JSON, such as {"reason":1}, under
 * this call's identifier.
 */
package com.melnodex.tuanzhang.jsapi.showFavoriteGuide

import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.webframe.MainFragment
import com.melnodex.tuanzhang.webframe.WebPageFragment

import org.json.JSONObject

class JSApiFavoriteGuide(funcName: String) : JSApiBase(funcName) {

    override fun invoke(jsApiContext: JSApiContext, identifier: Long, params: String) {
        val fragment: WebPageFragment = jsApiContext.fragment

        val parentFragment = fragment.parentFragment
        // Outside a MainFragment nothing is shown and evaluateJS is never called for this
        // identifier.
        if (parentFragment is MainFragment) {
            parentFragment.showFavoriteGuide(object : Callback {
                override fun onResult(reason: Int) {
                    val json = JSONObject()
                    json.put("reason", reason)
                    evaluateJS(jsApiContext, identifier, json.toString())
                }
            })
        }
    }

    interface Callback {
        fun onResult(reason: Int)
    }

}
