/*
 * Reacts to app-wide switches between background and foreground. Each switch is logged, recorded
 * as a pause or resume event with AppEventTracker, and stored as the foreground flag on PddApp;
 * coming to the foreground also increments a MonitorHelper counter.
 */
package com.melnodex.tuanzhang.app

import com.melnodex.tuanzhang.base.MonitorHelper
import com.melnodex.tuanzhang.base.track.AppEventTracker
import com.melnodex.tuanzhang.base.lifecycle.AppStateAdapter
import com.valdanor.logger.Logger2

class AppLifecycleCallback : AppStateAdapter() {
    override fun onAppBackground() {//处于后台
        Logger2.info(TAG, "onAppBackground")
        AppEventTracker.trackAppPause()
        PddApp.getInstance().isForeground = false
    }

    override fun onAppForeground() {//切换到前台
        Logger2.info(TAG, "onAppFront")
        MonitorHelper.monitorInc(
            100341L,
            2L
        )
        AppEventTracker.trackAppResume()
        PddApp.getInstance().isForeground = true
    }


    companion object {
        private const val TAG = "TZAppLifecycleCallback"
    }
}
