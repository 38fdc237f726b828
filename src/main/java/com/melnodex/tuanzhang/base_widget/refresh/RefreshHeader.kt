/*
 * Header view for the SmartRefreshLayout pull-to-refresh gesture: a bottom-aligned row of a
 * rotating icon and hint text. onStartAnimator spins the icon when a refresh begins, and onFinish
 * stops it and shows the result text. onStateChanged hides the icon at RefreshFinish and brings it
 * back, with the pull text, for the idle and pulling states.
 */
package com.melnodex.tuanzhang.base_widget.refresh

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.melnodex.tuanzhang.base_widget.R

import com.scwang.smart.refresh.layout.api.RefreshKernel
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.constant.SpinnerStyle
import com.scwang.smart.refresh.layout.util.SmartUtil

class RefreshHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), com.scwang.smart.refresh.layout.api.RefreshHeader {

    companion object

    private val density = resources.displayMetrics.density

    /**
     * Read once when hintText is built just below, which works only because this field is declared
     * first. Assigning it later leaves the text color unchanged, so use setRefreshTextColor.
     */
    @ColorInt var headTextColor: Int = 0xFFABABAB.toInt()

    private val hintText: TextView = TextView(context).apply {
        setTextColor(headTextColor)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.ui_hint_text_size))
        includeFontPadding = false
    }

    private val arrowIcon: ImageView = ImageView(context).apply {
        setBackgroundResource(R.drawable.ui_loading)
    }

    var pullRefreshHint: String =  context.getString(R.string.ui_pull_to_refresh)
    var refreshSuccessHint: String = context.getString(R.string.ui_finish_refreshing)
    var refreshFailedHint: String = context.getString(R.string.ui_refresh_failed)

    init {
        // Bottom gravity keeps the row at the lower edge as the header is pulled taller than its
        // content.
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        // Adds 16dp of bottom padding, converted by the library's helper rather than the density
        // field.
        setPadding(0, 0, 0, SmartUtil.dp2px(16f))
        setBackgroundColor(ContextCompat.getColor(context, R.color.ui_background))
        setMinimumHeight((48 * density).toInt())

        val contentView = LinearLayout(context)
        contentView.orientation = HORIZONTAL
        contentView.gravity = Gravity.CENTER
        // A 15dp square icon with a 10dp gap, which is 30px and 20px at density 2.
        val lp = LinearLayout.LayoutParams((15 * density).toInt(), (15 * density).toInt())
        lp.rightMargin = (10 * density).toInt()
        contentView.addView(arrowIcon, lp)
        contentView.addView(hintText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        addView(contentView)
    }

    /**
     * Updates both the stored color and the text already shown.
     */
    fun setRefreshTextColor(@ColorInt headTextColor: Int) {
        this.headTextColor = headTextColor
        hintText.setTextColor(headTextColor)
    }

    override fun getView(): View = this

    /**
     * Scale style resizes the header to the dragged height instead of sliding it in.
     */
    override fun getSpinnerStyle(): SpinnerStyle = SpinnerStyle.Scale

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
        when (newState) {
            RefreshState.None -> {
                hintText.text = pullRefreshHint
                arrowIcon.visibility = VISIBLE
            }
            RefreshState.PullDownToRefresh -> {
                hintText.text = pullRefreshHint
                arrowIcon.visibility = VISIBLE
            }
            // The icon is hidden while the result text from onFinish stays visible.
            RefreshState.RefreshFinish -> {
                arrowIcon.visibility = GONE
            }
            else -> {}
        }
    }

    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        arrowIcon.clearAnimation()
        hintText.text = if (success) refreshSuccessHint else refreshFailedHint
        // The returned 500 is the delay in milliseconds the layout waits before closing, so the
        // result text stays for half a second.
        return 500
    }

    override fun setPrimaryColors(vararg colors: Int) {}

    override fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, extendHeight: Int) {
        // Clearing first restarts the rotation from the beginning on each new refresh.
        arrowIcon.clearAnimation()
        val anim = AnimationUtils.loadAnimation(context, R.anim.ui_rotate)
        arrowIcon.startAnimation(anim)
    }

    override fun onReleased(refreshLayout: RefreshLayout, height: Int, extendHeight: Int) {}

    override fun onInitialized(kernel: RefreshKernel, height: Int, extendHeight: Int) {}

    override fun onMoving(isDragging: Boolean, percent: Float, offset: Int, height: Int, maxDragHeight: Int) {}

    override fun onHorizontalDrag(percentX: Float, offsetX: Int, offsetMax: Int) {}

    override fun autoOpen(duration: Int, dragRate: Float, animationOnly: Boolean): Boolean = false

    override fun isSupportHorizontalDrag(): Boolean = false
}
