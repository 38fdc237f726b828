/*
 * Derives app-wide start, foreground, background and exit events by counting created and started
 * activities through the activity lifecycle callbacks, and fans each event out to registered
 * AppLifecycleListener objects. The counters live in one shared instance, so every activity
 * callback must reach that same object for the counts to balance. Listeners sit in a copy-on-write
 * list, so adding or removing one while a notification loop runs does not disturb that loop. A
 * logging listener is added at construction and has no outside reference, so the list is never
 * empty afterwards.
 */
package com.melnodex.tuanzhang.base.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.valdanor.logger.Logger2
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppLifecycleManager : Application.ActivityLifecycleCallbacks {
    private var createdCount = 0
    private var startedCount = 0
    private var foreground = false
    private var callbacks: CopyOnWriteArrayList<AppLifecycleListener>? = null

    init {
        addCallback(object : AppLifecycleListener {
            override fun onAppStart() {
                Logger2.info("AppLifecycleManager", "onAppStart")
            }

            override fun onAppBackground() {
                Logger2.info("AppLifecycleManager", "onAppBackground")

            }

            override fun onAppFront() {
                Logger2.info("AppLifecycleManager", "onAppFront")
            }

            override fun onAppExit() {
                Logger2.info("AppLifecycleManager", "onAppExit")
            }
        })
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        // Post-increment means only the first created activity (count 0 to 1) fires onAppStart,
        // and later ones just raise the count.
        if (createdCount++ == 0) {
            notifyCallbacks(1)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedCount++ == 0) {
            foreground = true
            // foreground turns true at once, so isBackground already returns false while listeners
            // hear onAppFront only after a 50 ms delay on the main thread.
            GlobalScope.launch(Dispatchers.Main) {
                delay(50)
                notifyCallbacks(3)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        // Pre-decrement fires only when the last started activity stops (1 to 0), notifying
        // synchronously on the calling thread.
        if (--startedCount == 0) {
            foreground = false
            notifyCallbacks(2)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The destroy that brings the created count back to 0 fires onAppExit.
        if (--createdCount == 0) {
            notifyCallbacks(4)
        }
    }

    /**
     * 是否在后台
     */
    fun isBackground(): Boolean {
        return !foreground
    }

    /**
     * Codes are 1 start, 2 background, 3 front and 4 exit, and any other value notifies nobody.
     */
    private fun notifyCallbacks(type: Int) {
        val callbackList = callbacks
        if (callbackList == null || callbackList.isEmpty()) {
            return
        }

        for (listener in callbackList) {
            when (type) {
                1 -> listener.onAppStart()
                2 -> listener.onAppBackground()
                3 -> listener.onAppFront()
                4 -> listener.onAppExit()
            }
        }
    }

    fun addCallback(callback: AppLifecycleListener) {
        if (this.callbacks == null) {
            this.callbacks = CopyOnWriteArrayList()
        }
        this.callbacks!!.add(callback)
    }

    fun removeCallback(callback: AppLifecycleListener) {
        this.callbacks?.remove(callback)
    }

    /**
     * Ignores null and, unlike addCallback, adds only to an existing non-empty list, a check the
     * listener added in init always satisfies.
     */
    fun registerInitialCallback(callback: AppLifecycleListener?) {
        if (callback == null) {
            return
        }

        val callbackList = this.callbacks
        if (callbackList == null || callbackList.isEmpty()) {
            return
        }
        callbackList.add(callback)
    }

    companion object {
        private val instance = AppLifecycleManager()

        @JvmStatic
        fun getInstance(): AppLifecycleManager {
            return instance
        }
    }
}
