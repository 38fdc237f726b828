/*
 * Reports each item position as an impression at most once. track() starts a main-thread coroutine
 * only when none is pending. That coroutine waits out the rest of THROTTLE_WINDOW since the last
 * report. It then asks the adapter for visible positions, reports only the unseen ones and adds
 * them to trackedPositions.
 */
package com.melnodex.tuanzhang.share.view.impr

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ImprManager(private val imprAdapter: ImprAdapter) {
    companion object {
        const val THROTTLE_WINDOW = 200L
    }

    private var trackJob: Job? = null
    private val trackedPositions = mutableListOf<Int>()
    private var lastTrackTime = 0L

    fun track() {
        // Calls made while a report is pending are dropped; the pending report reads the visible
        // positions when it runs.
        if (trackJob != null) return

        val job = GlobalScope.launch(Dispatchers.Main) {
            val time = SystemClock.elapsedRealtime()
            // 距上次上报不足 THROTTLE_WINDOW 时先延迟
            if (lastTrackTime > 0 && time - lastTrackTime < THROTTLE_WINDOW) {
                // E.g. last report at 1000 ms and now 1050 ms: waits 150 ms.
                delay(lastTrackTime + THROTTLE_WINDOW - time)
            }
            syncPositions()
            lastTrackTime = time
        }

        trackJob = job
        // Clearing trackJob when the job finishes lets the next track() call launch again.
        job.invokeOnCompletion {
            trackJob = null
        }
    }

    private fun syncPositions() {
        val positions = imprAdapter.getVisiblePositions() ?: return
        // E.g. tracked [0, 1] and visible [1, 2] gives [2]; an empty result is still passed to
        // track().
        val newPositions = positions.filter { position ->
            !trackedPositions.contains(position)
        }
        imprAdapter.track(newPositions)
        for (position in newPositions) {
            trackedPositions.add(position)
        }
    }
}
