package com.melnodex.tuanzhang.webframe.listener

/**
 * Called with the page id (the pv serial id) of the page that has finished loading.
 */
interface PageLoadListener {
    /**
     * 页面加载完毕
     */
    fun onPageLoaded(pageId: String?)
}
