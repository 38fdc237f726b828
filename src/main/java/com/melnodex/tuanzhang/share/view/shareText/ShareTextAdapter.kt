/*
 * Shows share text items in a RecyclerView and supplies impression data to ImprManager. One item
 * is laid out nearly screen wide; several items get a fixed width that includes trailing
 * ITEM_SPACING. ShareTextItemDecoration also adds ITEM_SPACING as a right offset.
 * getVisiblePositions keeps laid-out children showing at least MIN_VISIBLE_WIDTH. track reports
 * one impression event per given position.
 */
package com.melnodex.tuanzhang.share.view.shareText

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.share.R
import com.melnodex.tuanzhang.share.view.impr.ImprAdapter
import com.valdanor.logger.Logger2
import com.valdanor.tracking.EventTracker

class ShareTextAdapter(
    private val shareTextManager: ShareTextManager,
    private val recyclerView: RecyclerView,
) : RecyclerView.Adapter<ShareTextViewHolder>(), ImprAdapter {
    companion object {
        private val ITEM_SPACING = ScreenUtil.dpToPx(12f)
        fun getItemSpacing(): Int {
            return ITEM_SPACING
        }

        private val MIN_VISIBLE_WIDTH = ScreenUtil.dpToPx(30f)
    }

    private var dataList: List<ShareTextItem> = mutableListOf()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareTextViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.shareTextItem, parent, false)
        // viewType 0 (at most one item) is screen width minus 48dp; type 1 is 277dp plus
        // ITEM_SPACING.
        val realItemWidth = when (viewType) {
            // 单个 宽度为屏幕宽度减去48dp
            0 -> ScreenUtil.getScreenWidthFromContext(parent.context) - ScreenUtil.dpToPx(48f)
            // 单向滑动 277dp加上留给右边的12dp间隙
            else -> ScreenUtil.dpToPx(277f) + ITEM_SPACING
        }
        return ShareTextViewHolder(itemView, realItemWidth,shareTextManager)
    }

    override fun onBindViewHolder(holder: ShareTextViewHolder, position: Int) {
        // The check button is shown only when there is more than one item to choose from.
        holder.bind(dataList[position], itemCount > 1)
    }

    fun setDataList(data: List<ShareTextItem>) {
        dataList = data
        // A full refresh is needed because every row's view type depends on the list size.
        notifyDataSetChanged()
    }

    fun getItemDecoration():RecyclerView.ItemDecoration{
        return ShareTextItemDecoration()
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * All rows share one type, switching from 0 to 1 once the list has two or more items.
     */
    override fun getItemViewType(position: Int): Int {
        return when (dataList.size) {
            0, 1 -> 0
            else -> 1
        }
    }

    override fun getVisiblePositions(): List<Int>? {
        val childCount = recyclerView.childCount
        // Returning null rather than an empty list makes ImprManager skip the report entirely.
        if(childCount == 0){
            return null
        }
        val result = mutableListOf<Int>()
        for(i in 0 until childCount){
            val view = recyclerView.getChildAt(i)
            val position = recyclerView.getChildAdapterPosition(view)
            // Children without an adapter position are skipped.
            if(position != RecyclerView.NO_POSITION){
                // E.g. scrollX 0, width 1080, child spanning 900..1800: visible span is 900..1080,
                // i.e. 180 px, compared with MIN_VISIBLE_WIDTH.
                val visibleLeft = maxOf(recyclerView.scrollX, view.left - recyclerView.scrollX)
                val visibleRight = minOf(recyclerView.width, view.right - recyclerView.scrollX)
                // 可见宽度达到阈值才算曝光
                if(visibleRight - visibleLeft >= MIN_VISIBLE_WIDTH){
                    result.add(position)
                }
            }
        }
        return result
    }

    /**
     * Positions index into dataList, so they must come from the current list.
     */
    override fun track(positions: List<Int>) {
        for(position in positions){
            Logger2.info("ShareTextAdapter","trackPosition ${position}")
            EventTracker.create().withPageSn("12257").withPageElSn("4781557")
                .put("share_type","material")
                .put("text_type",dataList[position].shareText.source.toString())
                .put("goods_id",shareTextManager.fragment.goodsId.toString())
                .withOp("impr").report()
        }
    }
    class ShareTextItemDecoration: RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Every item, including the last, gets ITEM_SPACING on its right.
            outRect.set(0,0,getItemSpacing(),0)
        }

    }
}
