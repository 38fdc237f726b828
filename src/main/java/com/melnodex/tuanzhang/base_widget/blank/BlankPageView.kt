/*
 * A full-screen empty-state panel that stacks an icon, a title, a content line and an action
 * button vertically, and each part shows only while it has a value. The init block creates the
 * four children first and only then reads the XML attributes, because every property setter writes
 * straight into those children. The setters show or hide their child, or resize and restyle the
 * button. Button clicks go to the current listener. The panel also swallows touches that no child
 * handles, and after each measure pass it pushes its content down by a fifth of its own height.
 */
package com.melnodex.tuanzhang.base_widget.blank

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.melnodex.tuanzhang.base_widget.AppResources

/**
 * 空白页
 * 包含 图标-标题-内容-其他 部分
 */
class BlankPageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), View.OnTouchListener {

    /**
     * Assigned by the add* helpers in init; any property setter called before those helpers run
     * would fail, since each setter dereferences one of these views.
     */
    private lateinit var iconView: ImageView
    private lateinit var titleView: TextView
    private lateinit var contentView: TextView

    private lateinit var actionButton: Button
    var listener: OnActionClickListener? = null

    /**
     * A null drawable hides the icon with GONE, so it takes no space and its bottom margin drops
     * out of the stack.
     */
    var icon: Drawable? = null
        set(value) {
            field = value
            if (field != null) {
                iconView.setImageDrawable(field)
                iconView.visibility = View.VISIBLE
            } else {
                iconView.visibility = View.GONE
            }
        }
    /**
     * A null or blank title hides the view but leaves its old text in place; setting a non-blank
     * title later shows it again.
     */
    var title: String? = null
        set(value) {
            field = value
            if (!field.isNullOrBlank()) {
                titleView.text = field
                titleView.visibility = View.VISIBLE
            } else {
                titleView.visibility = View.GONE
            }
        }
    /**
     * The 0 default is never shown, because init always assigns either the XML color or the app's
     * title color.
     */
    @ColorInt
    var titleTextColor: Int = 0
        set(value) {
            field = value
            titleView.setTextColor(field)
        }

    var content: String? = null
        set(value) {
            field = value
            if (!field.isNullOrBlank()) {
                contentView.text = field
                contentView.visibility = View.VISIBLE
            } else {
                contentView.visibility = View.GONE
            }
        }
    @ColorInt
    var contentTextColor: Int = 0
        set(value) {
            field = value
            contentView.setTextColor(field)
        }
    /**
     * -1 means "leave unchanged", so the button keeps WRAP_CONTENT from addActionButton. Because
     * MATCH_PARENT is also -1, that value is ignored here.
     */
    var actionButtonWidth: Int = -1
        set(value) {
            field = value
            if(field != -1) {
                actionButton.layoutParams.width = field
                actionButton.requestLayout()
            }
        }
    /**
     * Same -1 rule as the width. Init supplies 38dp when the XML gives no height, for example
     * 114px at density 3.
     */
    var actionButtonHeight: Int = -1
        set(value) {
            field = value
            if(field != -1) {
                actionButton.layoutParams.height = field
                actionButton.requestLayout()
            }
        }
    /**
     * Null does not clear an existing background; it only skips the assignment.
     */
    var actionButtonBackground: Drawable? = null
        set(value) {
            field = value
            if (field != null) {
                actionButton.background = field
            }
        }
    /**
     * The button appears only when it has non-blank text, so a layout without actionButtonText
     * shows no button at all.
     */
    var actionButtonText: String? = null
        set(value) {
            field = value
            if (!field.isNullOrBlank()) {
                actionButton.text = field
                actionButton.visibility = View.VISIBLE
            } else {
                actionButton.visibility = View.GONE
            }
        }
    var actionButtonTextColor: ColorStateList? = null
        set(value) {
            field = value
            actionButton.setTextColor(field)
        }
    /**
     * @param value px
     */
    var actionButtonTextSize: Float = 0.0f
        set(value) {
            field = value
            actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, field)
        }

    init {
        // Children are added in the order icon, title, content, button, and that order is the
        // top-to-bottom order on screen.
        setOrientation(VERTICAL)
        setGravity(Gravity.CENTER_HORIZONTAL)
        setBackgroundColor(ContextCompat.getColor(context, AppResources.ColorIds.blankPageBackground))
        // 消费所有触摸事件
        setOnTouchListener(this)
        addIconView(context)
        addTitleView(context)
        addContentView(context)
        addActionButton(context)

        // Every attribute goes through its property setter, so visibility and layout updates
        // happen exactly as they would for a runtime assignment.
        val ta = context.obtainStyledAttributes(attrs, AppResources.StyleableIds.BlankPageView)
        try {
            icon = ta.getDrawable(AppResources.StyleableIds.BlankPageView_icon)
            title = ta.getString(AppResources.StyleableIds.BlankPageView_title)
            titleTextColor =
                ta.getColor(AppResources.StyleableIds.BlankPageView_titleTextColor, ContextCompat.getColor(context, AppResources.ColorIds.blankPageTitle))
            content = ta.getString(AppResources.StyleableIds.BlankPageView_content)
            contentTextColor =
                ta.getColor(AppResources.StyleableIds.BlankPageView_contentTextColor, ContextCompat.getColor(context, AppResources.ColorIds.blankPageContent))
            // A -1 default leaves the width at WRAP_CONTENT, because the setter ignores -1.
            actionButtonWidth = ta.getDimensionPixelSize(AppResources.StyleableIds.BlankPageView_actionButtonWidth, -1)
            actionButtonHeight = ta.getDimensionPixelSize(AppResources.StyleableIds.BlankPageView_actionButtonHeight, (38 * context.resources.displayMetrics.density).toInt())
            actionButtonBackground = ta.getDrawable(AppResources.StyleableIds.BlankPageView_actionButtonBackground)
            actionButtonText = ta.getString(AppResources.StyleableIds.BlankPageView_actionButtonText)
            actionButtonTextColor =
                ta.getColorStateList(AppResources.StyleableIds.BlankPageView_actionButtonTextColor) ?: ContextCompat.getColorStateList(context, AppResources.ColorIds.blankPageActionText)
            actionButtonTextSize =
                // 单位 px
                ta.getDimension(AppResources.StyleableIds.BlankPageView_actionButtonTextSize, context.resources.getDimension(AppResources.DimenIds.blankPageContentTextSize))
        } finally {
            // Recycling in finally returns the TypedArray even if a lookup throws.
            ta.recycle()
        }
    }

    /**
     * The padding is set from this pass's measured height, so it takes effect on the following
     * layout pass. For example, a measured height of 1000px gives a top padding of 200px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 顶部留出测量高度的 20%
        setPadding(0, (measuredHeight * 0.2f).toInt(), 0, 0)
    }

    private fun addIconView(context: Context) {
        iconView = ImageView(context)
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Gap below the icon is 15dp converted to pixels with the display density.
        layoutParams.bottomMargin = (15 * context.resources.displayMetrics.density).toInt()
        addView(iconView, layoutParams)
    }

    private fun addTitleView(context: Context) {
        titleView = TextView(context)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(AppResources.DimenIds.blankPageTitleTextSize))
        titleView.setIncludeFontPadding(false)
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Gap below the title is 12dp, converted the same way.
        layoutParams.bottomMargin = (12 * context.resources.displayMetrics.density).toInt()
        addView(titleView, layoutParams)
    }

    private fun addContentView(context: Context) {
        contentView = TextView(context)
        // This color is a starting value only; init overwrites it through contentTextColor.
        contentView.setTextColor(ContextCompat.getColor(context, AppResources.ColorIds.blankPageContent))
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(AppResources.DimenIds.blankPageContentTextSize))
        contentView.setGravity(Gravity.CENTER_HORIZONTAL)
        contentView.setIncludeFontPadding(false)
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // The 23dp bottom margin separates the content from the button.
        layoutParams.bottomMargin = (23 * context.resources.displayMetrics.density).toInt()
        // These side margins are 48 raw pixels and are not scaled by density.
        layoutParams.leftMargin = 48
        layoutParams.rightMargin = 48
        addView(contentView, layoutParams)
    }

    private fun addActionButton(context: Context) {
        actionButton = Button(context)
        // Zero padding lets the width and height set through the properties define the button's
        // size by themselves.
        actionButton.setPadding(0, 0, 0, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Removing the state list animator drops the default press elevation animation that
            // platform buttons have from Lollipop on.
            actionButton.stateListAnimator = null
        }
        // The listener is read when the click happens, so it can be set or replaced after
        // construction; while it is null, clicks do nothing.
        actionButton.setOnClickListener { v -> listener?.onActionClick(v) }
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        addView(actionButton, layoutParams)
    }

    /**
     * Equivalent to assigning the public listener property.
     */
    fun setActionBtnClickListener(listener: OnActionClickListener) {
        this.listener = listener
    }

    /**
     * The parent reaches this only after no child has claimed the touch, so the button still gets
     * its clicks while touches on empty areas stop here.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }

    interface OnActionClickListener {
        fun onActionClick(view: View)
    }
}
