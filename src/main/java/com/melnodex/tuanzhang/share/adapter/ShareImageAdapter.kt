/*
 * Shows a list of share images and videos from a nullable list of CheckItem and lets the user tick
 * which ones to share. Each bind loads the thumbnail with Glide, sets the check icon, the play
 * icon and a tint for videos, and shows a banner label on the first one or two positions depending
 * on showBanner. A tap on the touch area runs toggleCheck in the view holder. toggleCheck asks
 * canCheck whether the selection rules allow the change, flips the item, updates selectedCount and
 * rebinds every row. selectedCount lives in the companion object, so all adapter instances share
 * it and callers must keep it in step with the items' isChecked flags.
 */
package com.melnodex.tuanzhang.share.adapter

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base.mediabrowser.MediaData
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.share.R
import com.melnodex.tuanzhang.share.bean.CheckItem
import com.makeramen.roundedimageview.RoundedImageView
import com.valdanor.pinduoduo.lifecycle2.ClickThrottle
import com.valdanor.pinduoduo.secure.SecureContext
import com.valdanor.tracking.EventTracker

class ShareImageAdapter(
    private val items: List<CheckItem>?,
    private val mFragment: BaseFragment,
    private val goodsId: Long
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var showCheckbox = false
    /**
     * Read at bind time: true labels positions 0 and 1, false labels only position 0, so changing
     * it shows only after the rows are rebound.
     */
    var showBanner = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createItemViewHolder returns an ImageViewHolder for every
        // viewType.
        bindItem(holder as ImageViewHolder, position)
    }

    fun createItemViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.itemShareImage, parent, false)
        return ImageViewHolder(itemView)

    }

    fun bindItem(holder: ImageViewHolder, position: Int) {
        // A null list gives zero items from getItemCount, so this return only guards that case.
        val it = items ?: return
        // 设置图片
        val color = ContextCompat.getColor(
            PddApp.get().getApplication(),
            R.color.placeholder
        )
        val placeholder = ColorDrawable(color)
        // Binding the load to mFragment ties it to the fragment's lifecycle; the colour drawable
        // shows until the image arrives.
        Glide.with(mFragment)
            .load(it[position].imageUrl)
            .centerCrop()
            .placeholder(placeholder)
            .into(holder.ivPic)


        holder.ivPic.setOnClickListener { _ ->
            if (ClickThrottle.isThrottled()) return@setOnClickListener
            // This local list shadows the adapter's items field; the loop reads `it`, the non-null
            // list taken at the top of bindItem.
            val items: MutableList<MediaData> = ArrayList()
            // 传入所有图片（而不仅仅是选中的）
            it.forEach { item ->
                if (item.type == 0) {
                    items.add(MediaData(null, item.imageUrl, false))
                } else if (item.type == 1) {
                    items.add(MediaData(item.imageUrl, item.videoUrl, true))
                }
            }
        }

        // 设置选中状态
        if (it[position].isChecked) {
            // Both states are set on every bind because holders are reused and must not keep a
            // previous item's icon.
            holder.ivCheck.setImageResource(R.drawable.checked)
        } else {
            holder.ivCheck.setImageResource(R.drawable.unchecked)
        }

        // The play icon and tint follow isVideo, not the type field used in the click handler
        // above.
        holder.ivPlay.visibility = if (it[position].isVideo) View.VISIBLE else View.GONE
        if (it[position].isVideo) {
            // SRC_OVER draws the filter colour on top of the thumbnail of every video row.
            holder.ivPic.setColorFilter(
                PorterDuffColorFilter(
                    0x66151516, PorterDuff.Mode.SRC_OVER
                )
            )
        } else {
            // Cleared for images so that a recycled holder that last showed a video loses the
            // tint.
            holder.ivPic.colorFilter = null
        }

        // 为第一个item添加圆角并设置文字
        if (showBanner) {
            // Example with showBanner true: position 0 shows bannerTextLeading, position 1 shows
            // bannerTextFirst, and position 2 and later hide both views; each branch sets
            // visibility explicitly because of recycling.
            when (position) {
                0 -> {
                    holder.roundedTextBg.visibility = View.VISIBLE
                    holder.bannerText.visibility = View.VISIBLE
                    holder.bannerText.text =
                        SecureContext.context.resources.getString(R.string.bannerTextLeading)
                }

                1 -> {
                    holder.roundedTextBg.visibility = View.VISIBLE
                    holder.bannerText.visibility = View.VISIBLE
                    holder.bannerText.text =
                        SecureContext.context.resources.getString(R.string.bannerTextFirst)
                }

                else -> {
                    holder.roundedTextBg.visibility = View.GONE
                    holder.bannerText.visibility = View.GONE
                }
            }
        } else {
            // Without the banner, only position 0 is labelled, and it uses bannerTextFirst.
            if (position == 0) {
                holder.roundedTextBg.visibility = View.VISIBLE
                holder.bannerText.visibility = View.VISIBLE
                holder.bannerText.text =
                    SecureContext.context.resources.getString(R.string.bannerTextFirst)
            } else {
                holder.roundedTextBg.visibility = View.GONE
                holder.bannerText.visibility = View.GONE
            }
        }

    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * Inner so that it can reach items, goodsId and notifyDataSetChanged of the adapter.
     */
    inner class ImageViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var ivPic: ImageView = itemView.findViewById(R.id.rounded_iv_pic)
        var ivCheck: ImageView = itemView.findViewById(R.id.iv_check)
        var ivPlay: ImageView = itemView.findViewById(R.id.iv_play)

        /**
         * A separate touch target toggles selection; the picture itself has its own click listener
         * set in bindItem.
         */
        private var viewTouchCheck: View = itemView.findViewById(R.id.view_touch_check_pic)
        val roundedTextBg: RoundedImageView = itemView.findViewById(R.id.rounded_iv_text_bg)
        val bannerText: TextView = itemView.findViewById(R.id.tv_banner)

        init {
            viewTouchCheck.setOnClickListener {
                toggleCheck()
            }
        }

        /**
         * Checks run in order: throttle, null list, stale position, selection rules. Only after
         * they pass is the click reported and the item changed.
         */
        private fun toggleCheck() {
            if (ClickThrottle.isThrottled()) return
            val items = this@ShareImageAdapter.items ?: return
            var position = getAdapterPosition()
            // The adapter position is NO_POSITION while the holder is detached or its update is
            // pending, and indexing with it would fail.
            if (position == RecyclerView.NO_POSITION) return
            if (!canCheck(position)) return
            EventTracker.create().withPageSn("12257").withPageSection("3517204")
                .withPageElSn("3523689").put("share_type", "material")
                .put("goods_id", goodsId.toString()).withOp("click").report()
            // The new isChecked decides the count: selecting a fourth item moves 3 to 4, and
            // unticking moves it back to 3.
            items[position].changeChecked()
            if (items[position].isChecked) {
                selectedCount++
            } else {
                selectedCount--
            }
            // 通知Adapter更新
            notifyDataSetChanged()
        }

        /**
         * Rules: with nothing selected anything may be picked, and unticking is always allowed. A
         * video can't join an existing selection. An image can join only when checked images exist
         * and fewer than 9 are selected. Example: with one video ticked (count 1) a tap on an
         * image finds no checked image and shows mixTypeTip; with 9 images ticked a tenth gives
         * maxCountTip.
         */
        private fun canCheck(position: Int): Boolean {
            if (selectedCount <= 0) {
                return true
            }
            val it = items ?: return true
            // 未选中，需要判断是否可以选中
            val item = it.getOrNull(position) ?: return true
            // An already checked item means this tap unticks it.
            if (item.isChecked) return true
            val hasCheckedImage = hasCheckedImage()
            if (it[position].isVideo) {
                if (hasCheckedImage) {
                    ToastUtil.showResWithGravity(R.string.mixTypeTip, Gravity.CENTER)
                } else {
                    ToastUtil.showResWithGravity(R.string.videoTip, Gravity.CENTER)
                }
                return false
            } else {
                if (hasCheckedImage) {
                    if (selectedCount >= 9) {
                        ToastUtil.showResWithGravity(R.string.maxCountTip, Gravity.CENTER)
                        return false
                    }
                } else {
                    ToastUtil.showResWithGravity(R.string.mixTypeTip, Gravity.CENTER)
                    return false
                }

            }
            return true
        }

        /**
         * Scans the list and stops at the first checked non-video item.
         */
        private fun hasCheckedImage(): Boolean {
            val items = this@ShareImageAdapter.items ?: return false
            items.forEach {
                if (!it.isVideo && it.isChecked) {
                    return true
                }
            }
            return false
        }
    }

    companion object {
        /**
         * Shared by every adapter instance in the process; nothing in this adapter resets it.
         */
        var selectedCount: Int = 0
    }

}
