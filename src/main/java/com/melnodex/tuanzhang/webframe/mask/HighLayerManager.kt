/*
 * Schedules the loading indicator and the automatic dismissal of a high-layer page shown in a
 * WebPageFragment, with timings taken from the launch request. startLoading launches both timers
 * on a MainScope, so the fragment calls run on the main thread. stopLoading cancels the timers and
 * hides the indicator, while cancelJobs only cancels them.
 */
package com.melnodex.tuanzhang.webframe.mask

import com.melnodex.tuanzhang.jsapi.launchHighlayerPage.LaunchHighLayerPageReq
import com.melnodex.tuanzhang.webframe.WebPageFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HighLayerManager(val fragment: WebPageFragment, private val highLayerPageReq: LaunchHighLayerPageReq) {
    private val scope = MainScope()
    private var dismissJob: Job? = null
    private var loadingJob: Job? = null

    fun startLoading() {
        if (highLayerPageReq.showLoading) {
            val latency = highLayerPageReq.showLoadingLatency
            loadingJob = scope.launch {
                delay(latency.toLong())
                fragment.showLoading(true)
            }
        }
        // A zero or negative autoDismissLatency turns auto dismissal off.
        if (highLayerPageReq.autoDismissLatency > 0) {
            dismissJob = scope.launch {
                delay(highLayerPageReq.autoDismissLatency.toLong())
                fragment.dismissHighLayerPageAuto()
            }
        }
    }

    fun stopLoading() {
        dismissJob?.cancel()
        loadingJob?.cancel()
        fragment.showLoading(false)
    }

    fun cancelJobs() {
        dismissJob?.cancel()
        loadingJob?.cancel()
    }
}
