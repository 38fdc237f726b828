package com.melnodex.tuanzhang.base_widget.gotop

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView go top controller
 *
 * When the list becomes idle, the go top view is shown or hidden according to [GoTopCallback.shouldShow].
 * Clicking the go top view calls [GoTopCallback.onGoTopClick], where you can scroll the list to the top,
 * and [GoTopController] hides the view directly after that.
 */
class GoTopController(private val goTopView: View, private val callback: GoTopCallback) {

    init {
        goTopView.setOnClickListener {
            callback.onGoTopClick()
            // Hidden right after the callback, so it stays gone until the next idle state asks
            // shouldShow again.
            goTopView.visibility = View.GONE
        }
    }

    fun attachToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                    recyclerView: RecyclerView,
                    newState: Int
            ) {
                super.onScrollStateChanged(recyclerView, newState)
                // Visibility is only re-checked once scrolling stops, not on every scroll step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateVisibility()
                }
            }
        })
    }

    private fun updateVisibility() {
        val show = callback.shouldShow()
        goTopView.visibility = if (show) View.VISIBLE else View.GONE
    }
}
