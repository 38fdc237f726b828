/*
 * Footer view for the SmartRefreshLayout load-more gesture: a centered row of a spinning icon and
 * hint text, with a finish icon drawn over the same spot. The layout drives it through
 * onStartAnimator, onStateChanged and onFinish, which swap the text and toggle the two icons. Once
 * setNoMoreData(true) is called, the noMoreData flag freezes those three callbacks so the
 * no-more-data text stays.
 */
package com.melnodex.tuanzhang.base_widget.refresh

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.melnodex.tuanzhang.base_widget.R

import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshKernel
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.constant.SpinnerStyle

class LoadMoreFooter @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), RefreshFooter {

    companion object

    /**
     * Converts the dp sizes below into pixels; at density 2, 48dp becomes 96px.
     */
    private val density = resources.displayMetrics.density

    private val loadingIcon: ImageView = ImageView(context).apply {
        setBackgroundResource(R.drawable.ui_loading)
    }

    private val hintText: TextView = TextView(context).apply {
        setTextColor(0xffababab.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.ui_hint_text_size))
        includeFontPadding = false
    }

    /**
     * Every state callback checks this flag; only setNoMoreData changes it.
     */
    private var noMoreData = false
    private val finishIcon: ImageView = ImageView(context).apply {
        setBackgroundResource(R.drawable.ui_finish)
    }

    /**
     * These texts are read at each state change, so a newly assigned text takes effect on the next
     * update.
     */
    var pullUpHint: String = context.getString(R.string.ui_pull_up_to_load_more)
    var noMoreDataHint: String = context.getString(R.string.ui_no_more_data)
    var loadSuccessHint: String = context.getString(R.string.ui_finish_loading)
    var loadFailedHint: String = context.getString(R.string.ui_load_failed)

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.ui_background))
        setMinimumHeight((48 * density).toInt())

        val contentView = LinearLayout(context)
        contentView.gravity = Gravity.CENTER
        // The icon is 15dp square with a 10dp gap before the text.
        val lp = LinearLayout.LayoutParams((15 * density).toInt(), (15 * density).toInt())
        lp.rightMargin = (10 * density).toInt()
        contentView.addView(loadingIcon, lp)
        contentView.addView(hintText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val lpContent = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lpContent.gravity = Gravity.CENTER
        addView(contentView, lpContent)
        // Shares the centered params with the row, so in this FrameLayout the finish icon sits
        // over the row's center.
        addView(finishIcon, lpContent)
    }

    override fun getView(): View = this

    override fun getSpinnerStyle(): SpinnerStyle = SpinnerStyle.Scale

    /**
     * Restores the loading icon that onFinish or setNoMoreData hid, and starts its rotation.
     */
    override fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, extendHeight: Int) {
        if (!noMoreData) {
            finishIcon.visibility = GONE
            loadingIcon.visibility = VISIBLE
            hintText.text = pullUpHint
            val anim = AnimationUtils.loadAnimation(context, R.anim.ui_rotate)
            loadingIcon.startAnimation(anim)
        }
    }

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
        if (!noMoreData) {
            when (newState) {
                // Both the idle and pulling states reset the text and hide the finish icon; the
                // loading icon is left as it is.
                RefreshState.None -> {
                    hintText.text = pullUpHint
                    finishIcon.visibility = GONE
                }
                RefreshState.PullUpToLoad -> {
                    hintText.text = pullUpHint
                    finishIcon.visibility = GONE
                }
                else -> {}
            }
        }
    }

    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        if (!noMoreData) {
            // The text reports success or failure, the spinner stops, and the finish icon takes
            // its place.
            hintText.text = if (success) loadSuccessHint else loadFailedHint
            loadingIcon.clearAnimation()
            loadingIcon.visibility = GONE
            finishIcon.visibility = VISIBLE
        }
        // The return value is the delay in milliseconds before the footer closes; zero closes it
        // at once.
        return 0
    }

    override fun setPrimaryColors(vararg colors: Int) {}

    override fun onReleased(refreshLayout: RefreshLayout, height: Int, extendHeight: Int) {}

    override fun onInitialized(kernel: RefreshKernel, height: Int, extendHeight: Int) {}

    override fun onMoving(isDragging: Boolean, percent: Float, offset: Int, height: Int, maxDragHeight: Int) {}

    override fun onHorizontalDrag(percentX: Float, offsetX: Int, offsetMax: Int) {}

    override fun autoOpen(duration: Int, dragRate: Float, animationOnly: Boolean): Boolean = false

    override fun isSupportHorizontalDrag(): Boolean = false

    override fun setNoMoreData(noMoreData: Boolean): Boolean {
        // Repeated calls with the same value change nothing. Either change stops the spinner and
        // shows the finish icon, and turning the flag off shows the pull-up text until
        // onStartAnimator swaps the icons back.
        if (this.noMoreData != noMoreData) {
            this.noMoreData = noMoreData
            hintText.text = if (noMoreData) noMoreDataHint else pullUpHint
            loadingIcon.clearAnimation()
            loadingIcon.visibility = GONE
            finishIcon.visibility = VISIBLE
        }
        // Returning true tells the layout that this footer handles the no-more-data state.
        return true
    }
}
