package com.melnodex.tuanzhang.clipboard

import androidx.lifecycle.d_2
import androidx.lifecycle.o

import kotlinx.coroutines.bn

/**
 * 宿主生命周期回调时，取消关联的协程任务
 */
class JobCancelObserver(private val job: bn) : d_2 {

    /**
     * Runs on this lifecycle callback and skips the call when job.i() is true.
     */
    override fun f(owner: o) {
        if (!job.i()) bn.a_2.a(job, null, 1, null)
    }

}
