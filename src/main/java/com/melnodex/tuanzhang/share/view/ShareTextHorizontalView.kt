/*
 * Horizontally scrolling row of ShareTextItemView cards built from a list of strings. Each card
 * reports back through ShareTextListener: a selection updates selectedPosition, and a copy logs a
 * tracking event and then copies the card's text. Several strings give fixed-width scrolling
 * cards, while a single string gives one card sized to the screen.
 */
package com.melnodex.tuanzhang.share.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.share.dispatch.ShareOptions
import com.valdanor.logger.Logger2
import com.valdanor.tracking.EventTracker

class ShareTextHorizontalView(context: Context?, attributeSet: AttributeSet?) :
    HorizontalScrollView(context, attributeSet), ShareTextItemView.ShareTextListener {

    private val TAG = "ShareTextHorizontalView"

    private var container: LinearLayout? = null

    private val textViews: MutableList<ShareTextItemView> = mutableListOf()

    private var selectedPosition = 0

    /**
     * Set by the caller; it only decides the text_type value ("1" or "0") sent with copy events.
     */
    var textContainMaterialInfo = false
    private var goodsId = 0L

    init {
        initContainer()
    }

    private fun initContainer() {
        container = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        addView(container)
    }

    val selectedTextView: TextView?
        get() = textViews.getOrNull(selectedPosition)?.mTvShareContent

    fun setGoodsId(goodsId: Long) {
        this.goodsId = goodsId
    }

    fun setTextData(textList: List<String>?) {
        // A null or empty list hides the view and leaves any existing cards in place.
        if (textList.isNullOrEmpty()) {
            Logger2.info(TAG, "textList is empty when setTextData")
            visibility = GONE
            return
        }

        textViews.clear()
        container!!.removeAllViews()

        visibility = VISIBLE

        // selectedPosition is not reset on reload, so the card at the old index starts selected;
        // if the new list is shorter, no card does.
        if (textList.size > 1) {
            // In multi mode each card is 327dp wide with a 9dp left margin, so the row can be
            // wider than the screen and scroll.
            val itemLayoutParams = LinearLayout.LayoutParams(ScreenUtil.dpToPx(327f), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(ScreenUtil.dpToPx(9f), 0, 0, 0)
            }

            textList.forEachIndexed { index, text ->
                createItemView(index, true, text, index == selectedPosition).run {
                    container!!.addView(this, itemLayoutParams)
                    textViews.add(this)
                }
            }
        } else {
            // The 1080dp fallback is used only when the context is not an Activity.
            var screenWidth: Int = ScreenUtil.dpToPx(1080f)
            if (context is Activity) {
                screenWidth = ScreenUtil.getRealScreenWidth(context as Activity)
            } else {
                Logger2.info(TAG, "init screenWidth failed")
            }

            val marginDp = ScreenUtil.dpToPx(9f)
            // For example, with a 1080px screen and 9dp equal to 27px, the card is 1080 - 54 =
            // 1026px wide with a 27px margin on each side.
            val itemLayoutParams =
                LinearLayout.LayoutParams(screenWidth - (marginDp * 2), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(marginDp, 0, marginDp, 0)
                }

            createItemView(0, false, textList[0], true).run {
                container!!.addView(this, itemLayoutParams)
                textViews.add(this)
            }
        }
    }

    private fun createItemView(
        position: Int,
        isMulti: Boolean,
        text: String,
        selected: Boolean
    ) = ShareTextItemView(context).apply {
        mPosition = position
        setMulti(isMulti)
        setText(text)

        // Each card calls back into this view for both selection and copy.
        setSelectedClick(this@ShareTextHorizontalView)
        isSelected = selected
    }

    override fun onItemSelected(position: Int) {
        // Out-of-range positions are dropped. Only the previous card's mIvSelected is cleared
        // here; the new card's state is left to the card itself.
        if (position < 0 || position >= textViews.size) {
            return
        }
        textViews.getOrNull(selectedPosition)?.mIvSelected?.isSelected = false
        selectedPosition = position
    }

    override fun onCopyClick(position: Int, tvShareContent: TextView) {
        // Reports the click with the goods id from setGoodsId (0 if it was never set) before
        // copying.
        EventTracker.create()
            .withPageSn("12257")
            .withPageSection("3517204")
            .withPageElSn("3520301")
            .put("share_type", "material")
            .put("text_type", if (textContainMaterialInfo) "1" else "0")
            .put("goods_id", goodsId.toString())
            .withOp("click")
            .report()

        ShareOptions.copy(context, tvShareContent)
    }
}
