/*
 * Calls onLoadMore once the user scrolls down near the end of the list, and skips the call while
 * isLoading reports true.
 */
package com.melnodex.tuanzhang.base_widget.adapter

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * 加载更多滚动监听器
 */
abstract class LoadMoreScrollListener : RecyclerView.OnScrollListener() {

    companion object {}

    abstract fun isLoading(): Boolean
    abstract fun onLoadMore()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Only downward scrolls count, and a load in progress suppresses new requests.
        if (dy <= 0 || isLoading()) {
            return
        }
        recyclerView.layoutManager?.let { layoutManager ->
            val childCount = recyclerView.childCount
            val itemCount = layoutManager.itemCount
            // 判断是否滚动到底部
            val lastItemPosition =
                when (layoutManager) {
                    is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
                    is GridLayoutManager -> layoutManager.findLastVisibleItemPosition()
                    is StaggeredGridLayoutManager -> {
                        // 瀑布流布局可能有多列，这里简单处理取第一列
                        val lastPositions = layoutManager.findLastVisibleItemPositions(null)
                        lastPositions[0]
                    }
                    else -> RecyclerView.NO_POSITION
                }
            // Layout managers of other types, or a layout with no visible item, give no position
            // and stop the check.
            if (lastItemPosition == RecyclerView.NO_POSITION) {
                return
            }
            // With 100 items, 10 attached children and last visible position 85, the test is 90 <=
            // 90, so loading starts.
            if (itemCount - childCount <= lastItemPosition + 5) { // 距底部不足5条时预加载
                // Posting runs onLoadMore after the scroll callback returns, not inside it.
                recyclerView.post(loadMoreRunnable)
            }
        }
    }

    private val loadMoreRunnable = Runnable {
        onLoadMore()
    }

}
