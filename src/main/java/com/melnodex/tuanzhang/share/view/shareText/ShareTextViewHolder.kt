/*
 * Binds one share text card and handles its buttons. bind stores the item and fills the text. It
 * shows the check button only in multi-item mode, selected when the holder's position equals
 * shareTextManager.selectedPosition. The red-link button appears only when the item has a redLink.
 * All button listeners go to handleClick, which picks the action by comparing the clicked view.
 * The copy buttons report a click event, show a toast and copy the text, share URL or red link.
 * The check button passes the new selection to shareTextManager.
 */
package com.melnodex.tuanzhang.share.view.shareText

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.share.R
import com.melnodex.tuanzhang.share.dispatch.ShareTools
import com.valdanor.tracking.EventTracker

class ShareTextViewHolder(
    itemView: View,
    width: Int,
    private val shareTextManager: ShareTextManager,
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Set by bind; handleClick dereferences it with !!, so clicks must only happen after a bind.
     */
    private var item: ShareTextItem? = null

    private val textView: TextView = itemView.findViewById(R.id.shareTextText)
    private val checkButton: ImageView = itemView.findViewById(R.id.shareTextCheckBtn)
    private val copyAllView: View = itemView.findViewById(R.id.shareTextCopyAllBtn)
    private val copyAllIcon: ImageView = itemView.findViewById(R.id.shareTextCopyAllIcon)
    private val copyAllText: TextView = itemView.findViewById(R.id.shareTextCopyAllText)

    private val copyLinkView: View = itemView.findViewById(R.id.shareTextCopyLinkBtn)
    private val copyLinkIcon: ImageView = itemView.findViewById(R.id.shareTextCopyLinkIcon)
    private val copyLinkText: TextView = itemView.findViewById(R.id.shareTextCopyLinkText)

    private val redLinkView: View = itemView.findViewById(R.id.shareTextCopyRedLinkBtn)
    private val redLinkIcon: ImageView = itemView.findViewById(R.id.shareTextCopyRedLinkIcon)
    private val redLinkText: TextView = itemView.findViewById(R.id.shareTextCopyRedLinkText)

    init {
        // Width comes from the adapter per view type; layoutParams exist because the view was
        // inflated with its parent.
        itemView.layoutParams.width = width
    }

    fun bind(shareTextInfo: ShareTextItem, showCheck: Boolean) {
        item = shareTextInfo
        textView.text = shareTextInfo.shareText.text
        checkButton.visibility = if (showCheck) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // The listener is attached only in multi-item mode, since the button is hidden otherwise.
        if (showCheck) {
            checkButton.isSelected = adapterPosition == shareTextManager.selectedPosition
            checkButton.setOnClickListener { view ->
                handleClick(view)
            }
        }
        copyAllView.setOnClickListener { view ->
            handleClick(view)
        }
        copyLinkView.setOnClickListener { view ->
            handleClick(view)
        }
        // A null or empty redLink hides the red-link button.
        if (!shareTextInfo.redLink.isNullOrEmpty()) {
            redLinkView.visibility = View.VISIBLE
            redLinkView.setOnClickListener { view ->
                handleClick(view)
            }
            // With the check button and three copy buttons in a row, all three icons shrink to
            // 10dp and their labels to 10dip.
            if(showCheck){
                copyAllIcon.layoutParams.height = ScreenUtil.dpToPx(10f)
                copyAllIcon.layoutParams.width = ScreenUtil.dpToPx(10f)
                copyAllText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                copyLinkIcon.layoutParams.height = ScreenUtil.dpToPx(10f)
                copyLinkIcon.layoutParams.width = ScreenUtil.dpToPx(10f)
                copyLinkText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                redLinkIcon.layoutParams.height = ScreenUtil.dpToPx(10f)
                redLinkIcon.layoutParams.width = ScreenUtil.dpToPx(10f)
                redLinkText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
            }
        } else {
            redLinkView.visibility = View.GONE
        }
    }

    private fun handleClick(view: View) {
        // View equality here is identity, so each branch matches exactly one button.
        if (view == copyAllView) {
            // The click event is reported before the toast and the copy.
            EventTracker.create().withPageSn("12257").withPageElSn("3520301")
                .put("share_type","material")
                .put("text_type",item!!.shareText.source.toString())
                .put("goods_id",shareTextManager.fragment.goodsId.toString())
                .withOp("click").report()
            val text = item?.shareText?.text
            ToastUtil.showResWithGravity(R.string.copyAllSuccess, Gravity.CENTER)
            ShareTools.copyTextToClipboard(itemView.context, text)
        } else if (view == copyLinkView) {
            val link = item?.shareUrl
            ToastUtil.showResWithGravity(R.string.copyLinkSuccess, Gravity.CENTER)
            ShareTools.copyTextToClipboard(itemView.context, link)
            // Unlike copy-all, this event is reported after the copy.
            EventTracker.create()
                .withOp("click")
                .withPageSn("12257")
                .withPageElSn("4781473")
                .put("goods_id",shareTextManager.fragment.goodsId.toString())
                .put("share_type","material")
                .put("text_type",item!!.shareText.source.toString())
                .report()
        } else if (view == redLinkView) {
            // Copies the item's red link, reporting the event before the toast and copy.
            val link = item?.redLink
            EventTracker.create().withPageSn("12257").withPageElSn("7086549")
                .put("share_type","material")
                .put("text_type",item!!.shareText.source.toString())
                .put("goods_id",shareTextManager.fragment.goodsId.toString())
                .withOp("click")
                .report()
            ToastUtil.showResWithGravity(R.string.copyLinkSuccess, Gravity.CENTER)
            ShareTools.copyTextToClipboard(itemView.context, link)
        } else if (view == checkButton) {
            // Tapping an already selected check does nothing, so a selection cannot be cleared
            // this way.
            if (checkButton.isSelected) {
                return
            }
            checkButton.isSelected = true
            // Only this holder marks itself selected here; other holders are not touched by this
            // method.
            shareTextManager.onSelectChanged(adapterPosition)
        }
    }
}
