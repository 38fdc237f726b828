package com.melnodex.tuanzhang.webframe.listener

/**
 * Called with the URL of the page that has finished loading.
 */
interface PageLoadListener {
    /**
     * 页面加载完毕
     */
    fun onPageLoaded(url: String?)
}
