/*
 * Process-wide registry that maps a bridge call identifier to the HighLayerLaunchCallback
 * reporting that launched page's events. Entries are added when a page is launched. removeCallback
 * both returns an entry and drops it, and it returns null for an unknown identifier.
 */
package com.melnodex.tuanzhang.jsapi.launchHighlayerPage

object HighLayerCallbackStore {

    private val LAUNCH_CALLBACK_MAP = mutableMapOf<Long, HighLayerLaunchCallback>()

    /**
     * 添加一个 Callback 对象。
     *
     * @param identifier         标识
     * @param launchCallback 添加的 Callback 对象。
     */
    public fun addCallback(
        identifier: Long,
        launchCallback: HighLayerLaunchCallback
    ) {
        // Adding again with the same identifier replaces the earlier callback.
        LAUNCH_CALLBACK_MAP[identifier] = launchCallback
    }

    /**
     * 移除一个 Callback 对象。
     *
     * @param identifier 标识
     * @return 对应标识的 Callback 对象。
     */
    public fun removeCallback(identifier: Long): HighLayerLaunchCallback? {
        return LAUNCH_CALLBACK_MAP.remove(identifier)
    }

}
