/*
 * Sends a page-load notification once and reports page views for a web page. The first onPageShown
 * sends a pv, and later shows and hides send an epv with sub-op back or leave. For example, shown,
 * hidden, shown produces pv, then epv leave, then epv back. setPage should be called before any
 * event, or reports carry pageId -1 and null names.
 */
package com.melnodex.tuanzhang.webframe.helper

import com.melnodex.tuanzhang.util.ReportUtils
import com.melnodex.tuanzhang.webframe.listener.PageLoadListener
import com.valdanor.logger.Logger2
import com.valdanor.tracking.EventTracker

/**
 * 页面加载回调及 pv、epv 埋点
 */
class WebPageTrackHelper {

    companion object{
        private const val TAG = "WebPageTrackHelper"
    }

    private var pageId = -1
    private var pageName: String? = null
    private var pvPageId: String? = null
    private var pageLoaded = false
    private var pvReported = false
    private var onWebPageLoadListener: PageLoadListener? = null

    fun setPage(pageId:Int, pageName:String){
        this.pageId = pageId
        this.pageName = pageName
        // The serial id becomes the page_id on every report and the value passed to the load
        // listener.
        this.pvPageId = ReportUtils.buildSerialId(pageId)
    }

    fun setOnPageLoadListener(onWebPageLoadListener: PageLoadListener, force_immediate: Boolean) {
        this.onWebPageLoadListener = onWebPageLoadListener
        // Without force_immediate, the load notification waits for the next onPageShown. Either
        // way, it fires at most once per instance.
        if (!pageLoaded && force_immediate) {
            Logger2.debug(TAG,"onPageLoad :$pvPageId")
            onWebPageLoadListener.onPageLoaded(pvPageId)
            pageLoaded = true
        }
    }

    fun onPageShown(){
        if (!pageLoaded && onWebPageLoadListener != null) {
            Logger2.debug(TAG,"onPageLoad :$pvPageId")
            onWebPageLoadListener!!.onPageLoaded(pvPageId)
            pageLoaded = true
        }
        if (!pvReported) {
            trackPv()
            pvReported = true
        } else {
            // Every show after the first counts as a return to the page.
            trackEpv(true)
        }
    }

    fun onPageHidden(){
        // A hide before the first show reports nothing, so a leave is never sent without a pv.
        if (!pvReported) {
            return
        }
        trackEpv(false)
    }

    private fun trackPv(){
        Logger2.debug(TAG, "pv :$pvPageId")
        EventTracker.create()
            .withPageSn("$pageId")
            .put("page_id", pvPageId)
            .put("page_name", pageName)
            .withOp("pv")
            .report()
    }

    private fun trackEpv(show:Boolean){
        Logger2.debug(TAG, "epv :" + (if (show) "back" else "leave") + pvPageId)
        EventTracker.create()
            .withPageSn("$pageId")
            .put("page_id", pvPageId)
            .put("page_name", pageName)
            .withOp("epv")
            .withSubOp(if (!show) "leave" else "back")
            .report()
    }

}
