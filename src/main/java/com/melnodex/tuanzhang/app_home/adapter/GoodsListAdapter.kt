/*
 * Keeps a paged list of goods and shows each one as a GoodsViewHolder row. updateGoodsList
 * replaces the list on page 1, appends later pages, and then refreshes the whole base adapter. For
 * impression tracking, getVisiblePositions turns the layout manager's visible range into indexes
 * into goods. onTracked then reports one event for each index that still falls inside the list.
 */
package com.melnodex.tuanzhang.app_home.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.app_home.holder.GoodsViewHolder
import com.melnodex.tuanzhang.base.entity.Goods
import com.melnodex.tuanzhang.base.entity.GoodsListInfo
import com.melnodex.tuanzhang.base_widget.adapter.ItemSourceAdapter
import com.melnodex.tuanzhang.base_widget.impr.ImprAdapter
import com.valdanor.pinduoduo.basekit.util.CollectionUtils
import com.valdanor.tracking.EventTracker

/**
 * 拼单列表适配器
 */
class GoodsListAdapter(private val recyclerView: RecyclerView) : ItemSourceAdapter(), ImprAdapter {

    private val viewTypes = listOf(TYPE_GOODS)
    private val goods = mutableListOf<Goods>()

    companion object {
        private const val TYPE_GOODS = 1
    }

    /**
     * Page 1 starts over. Any other page number keeps the earlier items, so the list follows the
     * order in which pages are passed in.
     */
    fun updateGoodsList(listInfo: GoodsListInfo) {
        if (listInfo.pageNumber == 1) {
            goods.clear()
        }

        val list = listInfo.goodsList
        if (list != null && list.isNotEmpty()) {
            // This runs before addAll, so the merge step sees the old list and the new page
            // together. A null or empty page leaves goods untouched but still triggers the refresh
            // below.
            CollectionUtils.removeDuplicates(goods, list)
            goods.addAll(list)
        }
        getBaseAdapter().notifyDataSetChanged()
    }

    override fun isHeaderViewType(viewType: Int): Boolean {
        return viewTypes.contains(viewType)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return GoodsViewHolder.create(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GoodsViewHolder) {
            holder.bind(goods[position], position, getItemCount())
        }
    }

    override fun getItemViewType(position: Int): Int {
        return TYPE_GOODS
    }

    override fun getItemCount(): Int {
        return goods.size
    }

    override fun getVisiblePositions(): List<Int>? {
        val lm = recyclerView.layoutManager
        if (lm is LinearLayoutManager) {
            val fistPos = lm.findFirstVisibleItemPosition()
            val lastPos = lm.findLastVisibleItemPosition()

            // Layout positions count the base adapter's headers, so subtracting the header count
            // gives indexes into goods. For example, visible rows 0..5 with 2 headers become
            // -2..3, and the filter keeps 0..3.
            val fistVisiblePos = fistPos - getBaseAdapter().getHeaderCount()
            val lastVisiblePos = lastPos - getBaseAdapter().getHeaderCount()

            return (fistVisiblePos..lastVisiblePos).toList().filter { it >= 0 }
        }
        return null
    }

    override fun onTracked(positions: List<Int>) {
        // The visible range is not bounded by the list size, so each index is checked against
        // getItemCount before lookup.
        positions.forEach { position ->
            if (position in 0..<getItemCount()) {
                val product = goods[position]
                EventTracker.create()
                    .withPageSn("109433")
                    .withOp("impr")
                    .withPageElSn("6137139")
                    .put("goods_id", product.goodsId.toString())
                    .put("idx", position.toString())
                    .report()
            }
        }
    }
}
