package com.melnodex.tuanzhang.base.lifecycle

/**
 * App-wide events that AppLifecycleManager derives from Activity counts.
 */
interface AppLifecycleListener {
    /**
     * 首个 Activity 创建时触发
     */
    fun onAppStart()

    /**
     * 切换到后台
     */
    fun onAppBackground()

    /**
     * 切换到前台
     */
    fun onAppFront()

    /**
     * 所有任务销毁后触发
     */
    fun onAppExit()
}
