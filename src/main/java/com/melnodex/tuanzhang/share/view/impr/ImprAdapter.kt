/*
 * Contract for querying visible item positions and reporting their impressions.
 */
package com.melnodex.tuanzhang.share.view.impr

interface ImprAdapter {
    /**
     * 获取显示区域的 Item
     */
    fun getVisiblePositions(): List<Int>?

    /**
     * 上报埋点事件
     */
    fun track(positions: List<Int>)
}
