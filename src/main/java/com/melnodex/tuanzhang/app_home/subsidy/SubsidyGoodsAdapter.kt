/*
 * Feeds a horizontal strip of at most four goods cells, each sized from the screen width, and
 * submitList replaces the whole backing list and redraws every cell.
 */
package com.melnodex.tuanzhang.app_home.subsidy

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.base.entity.Goods
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
class SubsidyGoodsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val goodsList = mutableListOf<Goods>()

    fun submitList(list: List<Goods>) {
        goodsList.clear()
        goodsList.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The width is set per created holder: 96dp is taken off the screen width and the rest
        // split four ways, e.g. a 1080px screen where 96dp is 288px gives 198px per cell.
        val itemWidth = (ScreenUtil.getScreenWidth() - ScreenUtil.dpToPx(96f)) / 4
        return SubsidyGoodsHolder.create(parent).apply {
            itemView.layoutParams.width = itemWidth
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SubsidyGoodsHolder) {
            holder.bind(goodsList[position])
        }
    }

    override fun getItemCount(): Int {
        // Goods past the fourth are never bound, and fewer than four leave the strip short.
        return goodsList.size.coerceAtMost(4)
    }

}
