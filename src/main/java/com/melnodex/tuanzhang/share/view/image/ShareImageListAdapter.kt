/*
 * Feeds the share image grid from ShareImageManager's check items and reports which cells are
 * seen. Each bind loads the picture, sets the check, play and banner state, and wires a tap that
 * opens the media browser. ImageViewHolder calls back into getItems, getCheckedCount and
 * toggleItem, and toggleItem flips one item and rebinds all rows. For ImprAdapter,
 * getVisiblePositions finds the cells at least 50dp visible inside parentView's viewport, and
 * track sends one impression event per position it is given.
 */
package com.melnodex.tuanzhang.share.view.image

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.base.mediabrowser.MediaData
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.share.R
import com.melnodex.tuanzhang.share.bean.CheckItem
import com.melnodex.tuanzhang.share.fragment.ShareFragmentV4
import com.melnodex.tuanzhang.share.view.impr.ImprAdapter
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.lifecycle2.ClickThrottle
import com.valdanor.tracking.EventTracker
import kotlin.math.max
import kotlin.math.min

/**
 * 图片列表
 */
class ShareImageListAdapter(
    private val fragment: ShareFragmentV4,
    private val shareImageManager: ShareImageManager,
    private val recyclerView: RecyclerView,
    private val parentView: View
) : RecyclerView.Adapter<ImageViewHolder>(),
    ImprAdapter {

    private var bannerEnabled = false
    private var itemSize: Int

    private var items: List<CheckItem> = ArrayList()

    init {
        val screenWidth = ScreenUtil.getScreenWidthFromContext(fragment.activity)
        // Three columns share the width left after six margins. For example, a 1080px screen with
        // a 36px margin gives (1080 - 216) / 3 = 288px per cell.
        itemSize = (screenWidth - itemMargin * 6) / 3
        Logger2.info(TAG, "itemMargin=$itemMargin itemSize=$itemSize")
    }

    /**
     * 打开Banner
     *
     * @param enabled 是否打开
     */
    fun setBannerEnabled(enabled: Boolean) {
        bannerEnabled = enabled
    }

    override fun getItemCount(): Int {
        // The count is read through getItems, so it always follows the manager's current list.
        return getItems().size
    }

    /**
     * 获取数据
     */
    fun getItems() = shareImageManager.getCheckItems()

    /**
     * 获取已选择的数量
     */
    fun getCheckedCount(): Int {
        // The count is rebuilt by scanning every item, with no running total kept, so it stays
        // correct after any change to the manager's list.
        var result = 0
        for (item in getItems()) {
            if (item.isChecked) {
                result++
            }
        }
        return result
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.share_image_list_item, parent, false)
        return ImageViewHolder(itemView, fragment, this, itemSize)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val item = getItems()[position]
        Glide.with(this.fragment)
            .load(item.imageUrl)
            .centerCrop()
            .placeholder(
                ColorDrawable(
                    ContextCompat.getColor(
                        PddApp.get().application,
                        R.color.share_image_placeholder
                    )
                )
            )
            .into(holder.picView)
        // The browser gets the full list. Type 0 items become image entries, and type 1 items
        // become video entries that also carry the thumbnail. Items of any other type are left
        // out.
        holder.picView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (ClickThrottle.isThrottled()) {
                    return
                }
                val list = ArrayList<MediaData>()
                for (item in getItems()) {
                    if (item.type == 0) {
                        list.add(MediaData(null, item.imageUrl, false))
                    } else if (item.type == 1) {
                        list.add(MediaData(item.imageUrl, item.videoUrl, true))
                    }
                }
                val bundle = Bundle()
                bundle.putParcelableArrayList(
                    "MEDIA_LIST",
                    list
                )
                // POSITION is the position this holder was bound with, captured when the listener
                // was created.
                bundle.putInt("POSITION", position)
                Router2.startPage(
                    fragment, RouteRequest2("media_browser", bundle)
                )
            }
        })
        // Each view state is set in both branches because holders are recycled; without this, a
        // cell would keep the previous row's icon, filter or banner.
        if (item.isChecked) {
            holder.checkIcon.setImageResource(R.drawable.share_image_checked)
        } else {
            holder.checkIcon.setImageResource(R.drawable.share_image_unchecked)
        }
        if (item.isVideo) {
            holder.playIcon.visibility = View.VISIBLE
        } else {
            holder.playIcon.visibility = View.GONE
        }
        if (item.isVideo) {
            // Video thumbnails get the fixed color drawn over them with SRC_OVER, while images
            // have the filter cleared.
            holder.picView.colorFilter =
                PorterDuffColorFilter(
                    0x66151516,
                    PorterDuff.Mode.SRC_OVER
                )
        } else {
            holder.picView.colorFilter = null
        }
        // With the banner on, the first two cells carry labels: position 0 shows the first text
        // and position 1 the regular text. With it off, only position 0 shows the regular text.
        if (bannerEnabled) {
            when (position) {
                0 -> {
                    holder.textBg.visibility = View.VISIBLE
                    holder.bannerText.visibility = View.VISIBLE
                    holder.bannerText.text =
                        PddApp.get().context.resources.getString(R.string.share_image_banner_first_text)
                }

                1 -> {
                    holder.textBg.visibility = View.VISIBLE
                    holder.bannerText.visibility = View.VISIBLE
                    holder.bannerText.text =
                        PddApp.get().context.resources.getString(R.string.share_image_banner_text)
                }

                else -> {
                    holder.textBg.visibility = View.GONE
                    holder.bannerText.visibility = View.GONE
                }
            }
        } else {
            if (position == 0) {
                holder.textBg.visibility = View.VISIBLE
                holder.bannerText.visibility = View.VISIBLE
                holder.bannerText.text =
                    PddApp.get().context.resources.getString(R.string.share_image_banner_text)
            } else {
                holder.textBg.visibility = View.GONE
                holder.bannerText.visibility = View.GONE
            }
        }
    }

    /**
     * 切换状态
     */
    fun toggleItem(position: Int) {
        val items = getItems()
        val target = items[position]
        target.changeChecked()
        // notifyDataSetChanged rebinds every visible cell, not only the toggled one.
        notifyDataSetChanged()
    }

    /**
     * 获取 decoration
     */
    val itemDecoration: RecyclerView.ItemDecoration
        get() = ImageListItemDecoration()

    /**
     * decoration
     */
    private class ImageListItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Adds itemMargin above each attached cell and nothing at the sides or bottom. Views
            // without an adapter position get no offset.
            val position = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) return
            outRect.set(0, itemMargin, 0, 0)
        }
    }

    /**
     * Returns null when no child is attached, and an empty list when cells exist but none is
     * visible enough.
     */
    override fun getVisiblePositions(): List<Int>? {
            val count = recyclerView.childCount
            if (count == 0)
                return null
            // Offsets are in parentView's content coordinates, so subtracting parentView.scrollY
            // moves them into its viewport.
            val recyclerViewTop = getOffsetTop(recyclerView, parentView)
            val recyclerViewBottom = recyclerViewTop + recyclerView.height
            val result: MutableList<Int> = ArrayList()
            for (i in 0 until count) {
                val view = recyclerView.getChildAt(i)
                val position = recyclerView.getChildAdapterPosition(view)
                if (position == RecyclerView.NO_POSITION) continue
                val itemTop = recyclerViewTop + getOffsetTop(view, recyclerView)
                val itemBottom = itemTop + view.height
                // 条目在父容器可见区域内的高度
                val intersectPart = min(
                    itemBottom - parentView.scrollY,
                    parentView.height
                ) - max(0, itemTop - parentView.scrollY)
                // Worked case: parent height 1000, scrollY 200 and an item from 1100 to 1400 give
                // min(1200, 1000) - max(0, 900) = 100 visible pixels. That counts only if 50dp is
                // at most 100px. Items wholly outside the viewport give zero or a negative value.
                val showEnough = intersectPart >= minVisibleHeight
                if (showEnough) {
                    result.add(position)
                }
            }
            return result
        }

    private fun getOffsetTop(child: View, parent: View): Int {
        // Adds child.top and the top of each ancestor up to, but not including, parent. parent
        // must be an ancestor of child, because each step casts the next parent to ViewGroup.
        var top = 0
        var obj: ViewParent? = child.parent
        top += child.top
        while (obj != parent) {
            val group = obj as ViewGroup
            top += group.top
            obj = group.parent
        }
        return top
    }

    override fun track(visiblePositions: List<Int>) {
        for (position in visiblePositions) {
            Logger2.info(TAG, "trackPosition $position")
            // Positions index the current list directly, so they must still be valid when track
            // runs.
            val item = getItems()[position]
            val tracker = EventTracker.create()
                .withPageSn("12257")
                .put("share_type", "material")
                .put("goods_id", fragment.goodsId.toString())
                .withOp("impr")
            // Video impressions reuse the video click element id from ImageViewHolder, while image
            // impressions use an id of their own.
            if (item.isVideo) {
                tracker.withPageElSn("4781719")
                tracker.put("video_type", item.source.toString())
            } else {
                tracker.withPageElSn("4781558")
                tracker.put("media_type", item.source.toString())
            }
            tracker.report()
        }
    }

    companion object {
        private val TAG = "ShareImageListAdapter"

        /**
         * Both sizes are converted from dp to pixels once, when the companion object is first
         * used.
         */
        private val itemMargin = ScreenUtil.dpToPx(12f)

        private val minVisibleHeight = ScreenUtil.dpToPx(50f)
    }
}
