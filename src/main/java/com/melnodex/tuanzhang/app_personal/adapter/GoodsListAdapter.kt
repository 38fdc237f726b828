/*
 * Keeps a paged list of recommended goods for a RecyclerView and reports impressions for the rows
 * on screen. addGoodsList replaces the list on page 1 and appends on later pages, then refreshes
 * through getBaseAdapter(). Every row is created and bound as a RecGoodsViewHolder.
 * getVisiblePositions turns the grid's visible layout positions into list indexes by subtracting
 * the header count, and onTracked reports one impression event for each index that still falls
 * inside the list.
 */
package com.melnodex.tuanzhang.app_personal.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.app_personal.recommend.RecGoodsViewHolder
import com.melnodex.tuanzhang.base.entity.Goods
import com.melnodex.tuanzhang.base.entity.GoodsListInfo
import com.melnodex.tuanzhang.base_widget.adapter.ItemSourceAdapter
import com.melnodex.tuanzhang.base_widget.impr.ImprAdapter
import com.valdanor.pinduoduo.basekit.util.CollectionUtils
import com.valdanor.tracking.EventTracker

class GoodsListAdapter(private val recyclerView: RecyclerView) : ItemSourceAdapter(), ImprAdapter {

    companion object {
        const val RECOMMEND_GOODS = 1
    }

    private val viewTypes: List<Int> = listOf(RECOMMEND_GOODS)
    private val goodsList: MutableList<Goods> = mutableListOf()
    /**
     * Page 1 clears the list first, so a refresh replaces it. A null or empty page leaves the list
     * as it is but still triggers a full refresh. The existing list and the new page go through
     * removeDuplicates before the new items are appended.
     */
    fun addGoodsList(listInfo: GoodsListInfo) {
        if (listInfo.pageNumber == 1) {
            this.goodsList.clear()
        }
        listInfo.goodsList?.let {
            if (it.isNotEmpty()) {
                CollectionUtils.removeDuplicates(goodsList, it)
                this.goodsList.addAll(it)
            }
        }
        getBaseAdapter().notifyDataSetChanged()
    }

    override fun isHeaderViewType(viewType: Int): Boolean {
        return viewTypes.contains(viewType)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            RecGoodsViewHolder.create(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RecGoodsViewHolder) {
            holder.bind(goodsList[position], position)
        }
    }

    override fun getItemViewType(position: Int): Int = RECOMMEND_GOODS

    override fun getItemCount(): Int = goodsList.size

    override fun getVisiblePositions(): List<Int>? {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            val firstVisible = layoutManager.findFirstVisibleItemPosition()
            val lastVisible = layoutManager.findLastVisibleItemPosition()
            // Example: with a header count of 2 and visible layout positions 1..6, the range
            // becomes -1..4, and the filter keeps 0..4.
            return (firstVisible - getBaseAdapter().getHeaderCount()..lastVisible - getBaseAdapter().getHeaderCount()).filter { it >= 0 }
        }
        // Any layout manager other than GridLayoutManager yields null.
        return null
    }

    override fun onTracked(positions: List<Int>) {
        positions.forEach { position ->
            if (position >= 0 && position < getItemCount()) {
                val goods = goodsList[position]
                EventTracker.create()
                        .withPageSn("109448")
                        .withOp("impr")
                        .withPageElSn("6137592")
                        .put("goods_id", goods.goodsId.toString())
                        .put("idx", position.toString())
                        .report()
            }
        }
    }
}
