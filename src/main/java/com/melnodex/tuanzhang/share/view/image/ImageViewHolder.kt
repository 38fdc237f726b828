/*
 * Holds the views of one square cell in the share image grid and handles taps on its check area.
 * Selection state lives in the adapter's data: the holder asks the adapter for the item list and
 * the checked count, and calls its toggle. A tap is throttled, then checked against the selection
 * rules, then reported as a click event, and only after that toggles the item.
 */
package com.melnodex.tuanzhang.share.view.image

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.share.R
import com.melnodex.tuanzhang.share.fragment.ShareFragmentV4
import com.makeramen.roundedimageview.RoundedImageView
import com.valdanor.pinduoduo.lifecycle2.ClickThrottle
import com.valdanor.tracking.EventTracker

/**
 * 分享图片列表的条目
 */
class ImageViewHolder internal constructor(
    itemView: View,
    private val fragment: ShareFragmentV4,
    private val adapter: ShareImageListAdapter,
    width: Int
) : RecyclerView.ViewHolder(itemView) {

    val picView = itemView.findViewById<ImageView>(R.id.rounded_iv_pic)!!
    val checkIcon = itemView.findViewById<ImageView>(R.id.iv_check)!!
    val playIcon = itemView.findViewById<ImageView>(R.id.iv_play)!!
    private val touchCheckView = itemView.findViewById<View>(R.id.view_touch_check_pic)!!

    val textBg = itemView.findViewById<RoundedImageView>(R.id.rounded_iv_text_bg)!!

    val bannerText = itemView.findViewById<TextView>(R.id.tv_banner)!!

    init {
        // Both the cell and the picture are made square, using the side length the adapter
        // computed. The layout params set at inflation are changed in place.
        itemView.layoutParams.width = width
        itemView.layoutParams.height = width
        picView.layoutParams.width = width
        picView.layoutParams.height = width
        touchCheckView.setOnClickListener { toggleCheck() }
    }

    private fun toggleCheck() {
        if (ClickThrottle.isThrottled()) {
            return
        }
        val position = this.adapterPosition
        // adapterPosition is NO_POSITION while the holder is detached or its data is pending, so a
        // tap in that state is dropped.
        if (position != RecyclerView.NO_POSITION) {
            if (!canCheck(position)) {
                return
            }
            val item = adapter.getItems()[position]
            val tracker = EventTracker.create().withPageSn("12257")
                .put("share_type", "material")
                .put("goods_id", fragment.goodsId.toString())
                .withOp("click")
            // The click is reported before toggling, so only allowed taps are sent. Videos and
            // images use different element ids and different keys for the source.
            if (item.isVideo) {
                tracker.withPageElSn("4781719")
                tracker.put("video_type", item.source.toString())
            } else {
                tracker.withPageElSn("3523689")
                tracker.put("media_type", item.source.toString())
            }
            tracker.report()

            adapter.toggleItem(position)
        }
    }


    private fun canCheck(position: Int): Boolean {
        // With nothing checked, any item may be picked. Otherwise unchecking is always allowed,
        // but an unchecked video is refused, and an unchecked image is refused once nine are
        // checked. For example, a tenth image tap shows the limit toast. A position past the end
        // of the list returns true.
        if (adapter.getCheckedCount() <= 0) {
            return true
        }
        val item = adapter.getItems().getOrNull(position)
        if (item != null) {
            if (!item.isChecked) {
                if (adapter.getItems()[position].isVideo) {
                    ToastUtil.showResWithGravity(R.string.share_video_select_tip, Gravity.CENTER)
                    return false
                }
                if (adapter.getCheckedCount() >= 9) {
                    ToastUtil.showResWithGravity(R.string.share_image_max_select_tip, Gravity.CENTER)
                    return false
                }
            }
            return true
        }
        return true
    }
}
