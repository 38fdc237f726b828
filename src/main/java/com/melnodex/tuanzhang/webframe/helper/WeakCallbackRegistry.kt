/*
 * Holds callbacks by string identifier for one-time pickup, keeping them only through weak
 * references so that a registered callback does not keep its owner alive. Each callback kind has
 * its own map, so the same identifier can be used in all three without clashing. A take removes
 * the entry and returns null if nothing was stored or if the referent was already collected.
 */
package com.melnodex.tuanzhang.webframe.helper

import com.melnodex.tuanzhang.entity.title.ClickCallback
import com.melnodex.tuanzhang.jsapi.newShareGoods.JSApiNewShareGoods
import com.melnodex.tuanzhang.jsapi.setNavigationSearchBar.JSApiSearchBarCallback
import java.lang.ref.WeakReference

/**
 * 按 identifier 暂存回调，使用弱引用持有，取出时移除
 */
object WeakCallbackRegistry {

    /**
     * Entries whose callback has been garbage-collected stay in the map until they are taken or
     * overwritten.
     */
    private val titleCallbacks = LinkedHashMap<String, WeakReference<ClickCallback>?>()
    private val shareStopCallbacks = LinkedHashMap<String, WeakReference<JSApiNewShareGoods.ShareOnStopCallback?>>()
    private val searchBarCallbacks = LinkedHashMap<String, WeakReference<JSApiSearchBarCallback?>>()

    @JvmStatic
    fun putTitleCallback(identifier: String, callback: ClickCallback) {
        // Putting with an identifier that is already present replaces the earlier callback.
        titleCallbacks[identifier] = WeakReference(callback)
    }

    @JvmStatic
    fun takeTitleCallback(identifier: String): ClickCallback? {
        // Because the entry is removed, a second take for the same identifier returns null.
        return titleCallbacks.remove(identifier)?.get()
    }

    @JvmStatic
    fun putShareStopCallback(identifier: String, callback: JSApiNewShareGoods.ShareOnStopCallback) {
        shareStopCallbacks[identifier] = WeakReference(callback)
    }

    @JvmStatic
    fun takeShareStopCallback(identifier: String): JSApiNewShareGoods.ShareOnStopCallback? {
        return shareStopCallbacks.remove(identifier)?.get()
    }

    @JvmStatic
    fun putSearchBarCallback(identifier: String, callback: JSApiSearchBarCallback) {
        searchBarCallbacks[identifier] = WeakReference(callback)
    }

    @JvmStatic
    fun takeSearchBarCallback(identifier: String): JSApiSearchBarCallback? {
        return searchBarCallbacks.remove(identifier)?.get()
    }
}
