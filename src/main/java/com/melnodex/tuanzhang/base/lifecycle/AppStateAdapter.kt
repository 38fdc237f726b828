package com.melnodex.tuanzhang.base.lifecycle

/**
 * An AppLifecycleListener whose callbacks all default to nothing; subclasses override the ones
 * they need. Coming to the front is passed on as onAppForeground.
 */
abstract class AppStateAdapter : AppLifecycleListener {
    override fun onAppStart() {
    }

    override fun onAppBackground() {
    }

    override fun onAppFront() {
        onAppForeground()
    }

    open fun onAppForeground() {
    }

    override fun onAppExit() {
    }
}
