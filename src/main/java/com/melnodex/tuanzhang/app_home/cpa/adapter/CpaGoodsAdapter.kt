/*
 * Feeds a horizontal row of goods cards: setData replaces the whole list together with the shared
 * entrance info, and each bound card gets one goods item plus that same info.
 */
package com.melnodex.tuanzhang.app_home.cpa.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.app_home.cpa.entity.HomeCpaEntrance
import com.melnodex.tuanzhang.app_home.cpa.viewholder.CpaGoodsViewHolder
import com.melnodex.tuanzhang.base.entity.Goods

internal class CpaGoodsAdapter : RecyclerView.Adapter<CpaGoodsViewHolder>() {

    private val goodsList: MutableList<Goods> = ArrayList()

    private var cpaInfo: HomeCpaEntrance? = null

    fun setData(list: List<Goods>?, cpaInfo: HomeCpaEntrance) {
        // A null list is ignored, so the previous goods and entrance info stay on screen.
        if (list != null) {
            goodsList.clear()
            goodsList.addAll(list)
            this.cpaInfo = cpaInfo
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CpaGoodsViewHolder {
        return CpaGoodsViewHolder.create(parent)
    }

    override fun onBindViewHolder(holder: CpaGoodsViewHolder, position: Int) {
        val goods = goodsList[position]
        // Items exist only after setData has stored cpaInfo with them, so this assertion holds for
        // any bound position.
        val cpaInfo = cpaInfo!!
        holder.bind(goods, cpaInfo)
    }

    override fun getItemCount(): Int {
        return goodsList.size
    }
}
