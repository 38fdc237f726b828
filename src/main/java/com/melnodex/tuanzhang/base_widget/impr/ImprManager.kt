/*
 * Reports RecyclerView positions the first time each becomes visible, for impression tracking.
 * Scroll events, data changes and start() all call track(). Calls within BUFFER ms of the last run
 * are folded into a single delayed retry. Each run asks the ImprAdapter for its visible positions,
 * drops negative positions and ones already reported, hands the rest to onTracked and remembers
 * them. start() and stop() gate all of this, and reset() clears the remembered positions so they
 * can be reported again.
 */
package com.melnodex.tuanzhang.base_widget.impr

import android.os.SystemClock
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.base_widget.adapter.ItemSource
import com.valdanor.logger.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 曝光埋点管理
 *
 * 如何接入：
 * ```
 * 1. OuterActivity implements ImprAdapter
 *
 * 2.
 * private lateinit var mImprManager: ImprManager
 * mImprManager = ImprManager(this, rv_source, mSourceAdapter)
 *
 * override fun onWindowFocusChanged(hasFocus: Boolean) {
 *     if (hasFocus) {
 *          mImprManager.start()
 *     } else {
 *          mImprManager.stop()
 *     }
 * }
 * ```
 */
class ImprManager(
    private val imprAdapter: ImprAdapter,
    private val recyclerView: RecyclerView,
    private val adapter: ItemSource
) {
    /**
     * BUFFER is in milliseconds, compared against SystemClock.elapsedRealtime.
     */
    companion object {
        /**
         * 时间阈值小于 BUFFER 时，进行 track 连续调用，优化做法为进行异步延迟
         */
        private const val BUFFER = 200
    }

    /**
     * 0 means no run yet, so the first track() skips the throttle check.
     */
    private var lastTrackTime = 0L

    /**
     * Set by calls that land inside the BUFFER window; the first such call, or a finishing track,
     * schedules a follow-up for it.
     */
    private var pendingTrack = false

    /**
     * Every listener and every delayed retry re-checks this flag, so nothing is tracked before
     * start() or after stop().
     */
    private var enabled = false

    /**
     * Positions reported since construction or the last reset(); a position found here is never
     * reported again.
     */
    private val trackedPositions = mutableListOf<Int>()

    /**
     * Launched blocks run on the main thread, the same thread as the RecyclerView callbacks, so
     * the fields below are read and written from one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Listeners are registered once, here, and stay registered; while the manager is disabled,
     * their events do nothing.
     */
    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (enabled) track()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (enabled) track()
            }

        })
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                if (enabled) track()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                if (enabled) track()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                if (enabled) track()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                if (enabled) track()
            }
        })
    }

    /**
     * Only the seen positions are cleared; the throttle timing is untouched, so the next run
     * reports the currently visible items again.
     */
    fun reset() {
        trackedPositions.clear()
    }

    fun track() {
        if (!enabled) return

        val now = SystemClock.elapsedRealtime()
        // Example: the last run was stamped at 1000 and now is 1150, so the call falls inside the
        // window and waits 50ms before calling track() again.
        if (lastTrackTime > 0 && now < lastTrackTime + BUFFER) {
            if (!pendingTrack) {
                pendingTrack = true
                val waitTime = lastTrackTime + BUFFER - now
                scope.launch {
                    delay(waitTime)
                    pendingTrack = false
                    track()
                }
            }
            return
        }

        // Outside the window, this run itself covers any earlier request.
        pendingTrack = false

        scope.launch {
            trackVisible()
            // The stamp is the time of the call, not the time the launched block actually ran.
            lastTrackTime = now
            if (pendingTrack) {
                // If trackVisible took longer than BUFFER, this delay is negative, and delay then
                // returns at once.
                val delayTime = lastTrackTime + BUFFER - SystemClock.elapsedRealtime()
                scope.launch {
                    delay(delayTime)
                    track()
                }
            }
        }
    }

    fun start() {
        enabled = true
        // Still subject to the throttle; a call too soon after the last run turns into a delayed
        // retry.
        track()
    }

    fun stop() {
        enabled = false
    }

    private fun trackVisible() {
        // A null list from the adapter reports nothing. Example: visible [-1, 3, 4, 5] with 3
        // already tracked reports [4, 5].
        val newPositions = imprAdapter.getVisiblePositions()
            ?.filter { it >= 0 }
            ?.filter { !trackedPositions.contains(it) }

        if (!newPositions.isNullOrEmpty()) {
            Logger2.debug("ImprManager", "track[$this] position $newPositions")
            imprAdapter.onTracked(newPositions)
            trackedPositions.addAll(newPositions)
        }
    }

}
