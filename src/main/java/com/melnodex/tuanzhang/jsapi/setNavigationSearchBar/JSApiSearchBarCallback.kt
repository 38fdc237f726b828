package com.melnodex.tuanzhang.jsapi.setNavigationSearchBar

/**
 * Receives the search bar's outcome. onQuery gets the submitted term; onBack gets the input text
 * at exit.
 */
interface JSApiSearchBarCallback {
    /**
     * 搜索回调
     *
     * @param query
     */
    fun onQuery(query: String)

    /**
     * 后退按钮
     *
     * @param query
     */
    fun onBack(query: String)
}
