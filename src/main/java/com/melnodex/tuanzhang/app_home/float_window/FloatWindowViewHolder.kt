/*
 * Builds and runs one floating badge view inside a FloatWindowContainer. The companion inflates
 * the layout, and bind stores the FloatWindowInfo, loads the icon with Glide and sets the text
 * according to the type. bind also installs a click handler that reports a click, may ask the
 * container to remove this holder, and opens clickUrl as a web page; an impression is reported on
 * every bind. For the countdown type, updateCountdown reposts itself every second on a main-thread
 * Handler until endTime passes, and setCountdownActive and stopCountdown resume or cancel that
 * loop. bind must run before either of those, because info is lateinit.
 */
package com.melnodex.tuanzhang.app_home.float_window

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.app_home.R
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.base.storage.ColorUtils
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.valdanor.logger.Logger2
import com.valdanor.tracking.EventTracker
import org.json.JSONObject

class FloatWindowViewHolder(
    private val manager: FloatWindowContainer,
    val itemView: View,
    private val extras: Map<String, String>?
) {

    companion object {

        fun create(
            context: Context,
            manager: FloatWindowContainer,
            container: ViewGroup,
            extra: Map<String, String>?
        ): FloatWindowViewHolder {
            val itemView = LayoutInflater
                .from(context)
                .inflate(R.layout.home_float_window, container, false)
            return FloatWindowViewHolder(manager, itemView, extra)
        }
    }

    /**
     * Set only in bind; reading it earlier, as setCountdownActive or stopCountdown would, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var info: FloatWindowInfo
    /**
     * Created lazily by getHandler on the main looper, so countdown ticks run on the UI thread,
     * where the TextView may be changed.
     */
    private var handler: Handler? = null

    private val icon: ImageView = itemView.findViewById(R.id.home_float_window_image)
    private val text: TextView = itemView.findViewById(R.id.home_float_window_text)

    /**
     * One shared Runnable instance, so removeCallbacks can cancel exactly the tick that
     * updateCountdown posted.
     */
    private val countdownTask = Runnable {
        updateCountdown()
    }

    fun bind(info: FloatWindowInfo) {
        this.info = info
        val picUrl = info.iconUrl
        Glide.with(itemView.context)
            .load(picUrl)
            .into(icon)
        // There is no else branch, so an unknown type leaves the text view in whatever state it
        // had before.
        when (info.type) {
            FloatWindowInfo.TYPE_IMAGE -> {
                text.visibility = View.GONE
            }
            FloatWindowInfo.TYPE_MIXED -> {
                text.visibility = View.VISIBLE
                text.text = info.text ?: ""
                applyTextStyle()
            }
            FloatWindowInfo.TYPE_COUNTDOWN -> {
                text.visibility = View.VISIBLE
                applyTextStyle()
                // The first tick runs at once so the time shows immediately; after that it
                // reschedules itself.
                updateCountdown()
            }
        }

        itemView.setOnClickListener {
            val jumpUrl = info.clickUrl
            Logger2.info("FloatWindowViewHolder", "onClickIcon jumpUrl=$jumpUrl")
            // With a null or empty URL the click is only logged: nothing is reported, hideOnClick
            // is not applied and no page opens.
            if (TextUtils.isEmpty(jumpUrl)) {
                return@setOnClickListener
            }
            reportEvent("click")
            // Removal is requested before navigation starts.
            if (info.hideOnClick) {
                manager.removeHolder(this)
            }
            Router2.startPage(
                itemView.context,
                RouteRequest2("web", null, jumpUrl)
            )
        }
        // This runs on every bind, so binding the same holder again reports another impression.
        reportEvent("impr")
    }

    fun setCountdownActive(active: Boolean) {
        // Non-countdown holders ignore this, since they never post ticks.
        if (info.type != FloatWindowInfo.TYPE_COUNTDOWN) {
            return
        }
        if (active) {
            // Resuming recomputes the remaining time from endTime, so the display does not drift
            // by the time spent paused.
            updateCountdown()
        } else {
            getHandler().removeCallbacks(countdownTask)
        }
    }

    fun stopCountdown() {
        if (info.type != FloatWindowInfo.TYPE_COUNTDOWN) {
            return
        }
        getHandler().removeCallbacks(countdownTask)
    }

    private fun applyTextStyle() {
        text.setTextColor(ColorUtils.parseColor(info.textColor, Color.WHITE))
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, info.textSize.toFloat())
        // Any unknown alignment falls back to centre; the horizontal gravity chosen here is later
        // combined with CENTER_VERTICAL.
        val gravity = when (info.textAlign) {
            FloatWindowInfo.ALIGN_CENTER -> Gravity.CENTER_HORIZONTAL
            FloatWindowInfo.ALIGN_LEFT -> Gravity.LEFT
            FloatWindowInfo.ALIGN_RIGHT -> Gravity.RIGHT
            else -> Gravity.CENTER_HORIZONTAL
        }
        val width = ScreenUtil.dpToPx(info.textWidth)
        val height = ScreenUtil.dpToPx(info.textHeight)
        // The configured dp values are converted to pixels: textWidth and textHeight size the text
        // view, and textLeft and textTop become its left and top margins.
        val layoutParams = FrameLayout.LayoutParams(width, height)
        layoutParams.leftMargin = ScreenUtil.dpToPx(info.textLeft)
        layoutParams.topMargin = ScreenUtil.dpToPx(info.textTop)
        text.layoutParams = layoutParams
        text.gravity = gravity or Gravity.CENTER_VERTICAL
    }

    private fun updateCountdown() {
        // Remaining time is in milliseconds; once it is zero or less, nothing is reposted, so the
        // loop ends here.
        val remaining = info.endTime - System.currentTimeMillis()
        if (remaining > 0) {
            text.text = formatDuration(remaining)
            getHandler().postDelayed(countdownTask, 1000L)
        } else {
            if (!info.hideOnEnd) {
                // When the countdown ends, info.text is shown, or the literal 00:00:00 when it is
                // null; with hideOnEnd set, the holder is removed instead.
                text.text = info.text ?: "00:00:00"
            } else {
                manager.removeHolder(this)
            }
        }
    }

    /**
     * Truncates to whole seconds, then splits into hours, minutes and seconds. For example,
     * 3,725,000 ms gives 3725 s, which is second 5, then 62 min, which is minute 2, then 1 hour,
     * giving "01:02:05". 999 ms gives 0 s, so it shows "00:00:00".
     */
    private fun formatDuration(mills: Long): String {
        if (mills <= 0) {
            return "00:00:00"
        }
        var total = mills / 1000
        val second = total % 60
        total /= 60
        val minute = total % 60
        total /= 60
        return "${pad2(total)}:${pad2(minute)}:${pad2(second)}"
    }

    private fun pad2(value: Long): String {
        // Only the hour part can exceed 59, because minutes and seconds are taken mod 60; 150
        // hours therefore shows as "99".
        return if (value > 99) {
            "99"
        } else if (value < 10) {
            "0$value"
        } else {
            "$value"
        }
    }

    private fun getHandler(): Handler {
        if (null == handler) {
            handler = Handler(Looper.getMainLooper())
        }
        return handler as Handler
    }

    /**
     * Nothing is reported unless trackParam is a JSON object. Every value is sent as a string via
     * optString, and extras are put after the tracking params.
     */
    private fun reportEvent(op: String) {
        val paramList = info.trackParam
        if (paramList?.isJsonObject == true) {
            val json = JSONObject(paramList.toString())
            val tracker = EventTracker.create()
            tracker.withOp(op)
            val iterator = json.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val value = json.optString(key)
                tracker.put(key, value)
            }
            if (extras != null) {
                for (key in extras.keys) {
                    tracker.put(key, extras[key])
                }
            }
            tracker.report()
        }
    }
}
