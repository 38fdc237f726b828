/*
 * Holds the order section of the personal page. It has a horizontal list of order entrances driven
 * by OrderEntranceAdapter, plus a view-more label and arrow that both open the full orders web
 * page. bind passes the entrance list and the red-dot map straight to the adapter. When the
 * response is null, nothing is touched, so the section keeps whatever it showed before.
 */
package com.melnodex.tuanzhang.app_personal.order

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.app_personal.R
import com.melnodex.tuanzhang.app_personal.order.entity.OrderEntranceResp
import com.melnodex.tuanzhang.app_personal.order.entity.OrderRedDotResp
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.network.host.HostConfig
import com.valdanor.tracking.EventTracker

class OrderEntranceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val viewMoreView = itemView.findViewById<View>(R.id.c_personal_holder_order_view_more)
    private val viewMoreArrow = itemView.findViewById<View>(R.id.c_personal_holder_order_view_more_arrow)
    private val iconList = itemView.findViewById<RecyclerView>(R.id.c_personal_order_icon_list)
    /**
     * One adapter per holder, kept across binds so that each bind only swaps its contents through
     * setData.
     */
    private var iconListAdapter = OrderEntranceAdapter()

    fun bind(orderResult: OrderEntranceResp?, redDotResp : OrderRedDotResp?) {
        if(null != orderResult) {
            iconListAdapter.setData(orderResult.result?.iconList,redDotResp?.result_map)

            // The layout manager and adapter are reassigned on every non-null bind, after setData
            // has already loaded the new items.
            iconList.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL,false);
            iconList.setAdapter(iconListAdapter);

            val url = HostConfig.getInstance().mobileHost + "/csr/orders.html"

            // The label and arrow share one URL and report the same event without a type, unlike
            // entrance taps, which add the entry's type.
            viewMoreView.setOnClickListener {
                EventTracker.create().withPageSn("109448").withPageElSn("6137595").withOp("click").report()

                Router2.startPage(itemView.context, RouteRequest2("web", null, url))
            }
            viewMoreArrow.setOnClickListener {
                EventTracker.create().withPageSn("109448").withPageElSn("6137595").withOp("click").report()

                Router2.startPage(itemView.context, RouteRequest2("web", null, url))
            }
        }

    }

    companion object {
        fun create(inflater: LayoutInflater, container: ViewGroup): OrderEntranceViewHolder {
            return OrderEntranceViewHolder(inflater.inflate(R.layout.c_personal_order_holder, container, false))
        }
    }
}
