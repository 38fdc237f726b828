/*
 * Turns a JS call into a search bar shown on the calling fragment, with the parsed
 * JSApiSearchBarReq. A callback links the bar back to JS: a submitted query is sent to JS as
 * {"query": ...} under the call's identifier and stored with setSearchQuery, while going back only
 * stores the text without calling JS.
 */
package com.melnodex.tuanzhang.jsapi.setNavigationSearchBar

import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 设置顶部搜索栏 API
 * 入参
 * {
 *      placeholder: string,     // 展示未搜索时的文字。
 *      group: string,           // 在sp中保存历史记录的group 一个业务方的key
 *      allowEmpty: boolean?,    // 是否允许未填写搜索的时候触发Query搜索，默认允许
 *      trim: boolean?           // 是否需要trim
 * }
 * 出参
 * {
 *      query: string            // 搜索词
 * }
 */
class JSApiSetNavigationSearchBar(funcName: String) : JSApiBase(funcName) {
    override fun invoke(jsApiContext: JSApiContext, identifier: Long, params: String) {
        // If fromJson yields null, the launched block shows nothing and JS gets no reply.
        val req: JSApiSearchBarReq? = JsonFormatUtils.fromJson<JSApiSearchBarReq>(
            params, JSApiSearchBarReq::class.java
        )
        val fragment = jsApiContext.fragment
        MainScope().launch {
            // isAdded is checked when the coroutine runs, because the fragment may have been
            // detached after invoke returned.
            if (fragment.isAdded && req != null) {
                fragment.showSearchBar(req, object : JSApiSearchBarCallback {
                    override fun onQuery(query: String) {
                        //回调搜索的词
                        val callbackData = JSONObject()
                        callbackData.put("query", query)
                        // The identifier ties this reply to the JS call that opened the bar.
                        evaluateJS(jsApiContext, identifier, callbackData.toString())
                        fragment.setSearchQuery(query)
                    }

                    override fun onBack(query: String) {
                        fragment.setSearchQuery(query)
                    }
                })
            }
        }
    }

}
