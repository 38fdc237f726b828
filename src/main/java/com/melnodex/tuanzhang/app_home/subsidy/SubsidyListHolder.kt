/*
 * Hosts the subsidy goods strip as one row of an outer list. The nested RecyclerView gets its
 * adapter and a horizontal layout manager once, at construction. bindGoods pushes goods into that
 * adapter and makes the row itself report the same click event and open the same channel page as
 * each cell.
 */
package com.melnodex.tuanzhang.app_home.subsidy

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.app_home.R
import com.melnodex.tuanzhang.base.entity.Goods
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.network.host.HostConfig
import com.valdanor.tracking.EventTracker

class SubsidyListHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val recyclerView: RecyclerView = itemView.findViewById(R.id.c_home_subsidy_list)
    /**
     * A single adapter per holder is reused across rebinds, so each bind replaces its contents.
     */
    private val adapter: SubsidyGoodsAdapter = SubsidyGoodsAdapter()

    init {
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
    }

    fun bindGoods(goods: List<Goods>?) {
        // Null or empty goods leave the row untouched. A recycled holder keeps its earlier goods
        // and listener, and a new one shows an empty strip that ignores taps.
        if (goods.isNullOrEmpty()) {
            return
        }
        adapter.submitList(goods)
        // Cells carry their own click listeners, so taps landing on a cell are handled there.
        itemView.setOnClickListener {
            EventTracker.create().withPageSn("109433").withOp("click").withPageElSn("6137577").report()
            val url = "${HostConfig.getInstance().mobileHost}/csr/duo_transfer_channel.html?resourceType=39996"
            Router2.startPage(itemView.getContext(), RouteRequest2("web", null, url))
        }
    }

    companion object {

        fun create(parent: ViewGroup): SubsidyListHolder {
            val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.home_subsidy_list_item, parent, false)
            return SubsidyListHolder(itemView)
        }

    }

}
