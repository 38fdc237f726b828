package com.melnodex.tuanzhang.clipboard

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.Job

/**
 * 宿主生命周期回调时，取消关联的协程任务
 */
class JobCancelObserver(private val job: Job) : DefaultLifecycleObserver {

    /**
     * Runs when the host is destroyed and skips the call when the job has already completed.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        if (!job.isCompleted) job.cancel()
    }

}
