/*
 * Shows floating buttons in a LinearLayout: update clears the existing views, stopping their
 * countdowns, then adds one holder per supported, unexpired entry, recorded in holderInfos. That
 * map is shared by update, clearViews and removeHolder, and an observer added in update turns
 * countdowns on at ON_START and off at ON_STOP.
 */
package com.melnodex.tuanzhang.app_home.float_window

import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
class FloatWindowContainer(
    private val context: FragmentActivity,
    private val container: LinearLayout,
    private val extraParams: Map<String, String>?
) {

    private val holderInfos = mutableMapOf<FloatWindowViewHolder, FloatWindowInfo>()

    fun update(list: List<FloatWindowInfo>?) {
        clearViews()
        if (list.isNullOrEmpty()) {
            return
        }
        // Keeps supported types with endTime still in the future, then reverses: for [A, B], B is
        // added first.
        list.filter { info ->
            info.isSupported(info.type)
        }.filter { info ->
            info.endTime - System.currentTimeMillis() > 0
        }.reversed().forEach { info ->
            addFloatView(info)
        }
        context.lifecycle.addObserver(object : LifecycleObserver {

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onStart() {
                // Iterates a copy of the keys, so the loop is not disturbed if the map changes
                // during it.
                holderInfos.keys.toList().forEach {
                    it.setCountdownActive(true)
                }
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onStop() {
                holderInfos.keys.toList().forEach {
                    it.setCountdownActive(false)
                }
            }
        })
    }

    private fun addFloatView(info: FloatWindowInfo) {
        val holder = FloatWindowViewHolder.create(context, this, container, extraParams)
        // Sizes and margins come in dp and are converted to pixels.
        val params = LinearLayout.LayoutParams(
            ScreenUtil.dpToPx(info.iconWidth),
            ScreenUtil.dpToPx(info.iconHeight),
        )
        params.bottomMargin = ScreenUtil.dpToPx(info.iconBottom)
        params.rightMargin = ScreenUtil.dpToPx(info.iconRight)
        container.addView(holder.itemView, params)
        holder.bind(info)
        holderInfos[holder] = info
    }

    private fun clearViews() {
        holderInfos.keys.forEach {
            it.stopCountdown()
        }
        holderInfos.clear()
        container.removeAllViews()
    }

    fun removeHolder(holder: FloatWindowViewHolder){
        // Stops the countdown before dropping the holder from the map and the layout.
        holder.stopCountdown()
        holderInfos.remove(holder)
        container.removeView(holder.itemView)
    }

    companion object
}
