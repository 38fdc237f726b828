/*
 * Feeds a horizontal row of order entrance cells. setData replaces the item list and the red-dot
 * counts together, then redraws every cell. Each new cell's width comes from the screen width and
 * the item count at creation time. Each bind hands the same red-dot map to the cell along with the
 * item at that position.
 */
package com.melnodex.tuanzhang.app_personal.order

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.app_personal.order.entity.OrderEntranceInfo
import com.melnodex.tuanzhang.app_personal.order.entity.OrderRedDotResp
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
class OrderEntranceAdapter : RecyclerView.Adapter<OrderEntranceItemViewHolder>() {
    private var items: MutableList<OrderEntranceInfo> = ArrayList()
    private var redDotMap : OrderRedDotResp.ResultMap?= null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderEntranceItemViewHolder {
        val holder = OrderEntranceItemViewHolder.create(parent)
        // share the screen width between the items, but never narrower than 72dp
        var width = ScreenUtil.getScreenWidth() / itemCount;
        val minWidth = ScreenUtil.dpToPx(72f)
        if(width < minWidth) {
            width = minWidth;
        }
        holder.itemView.layoutParams.width = width


        return holder;
    }

    override fun onBindViewHolder(holder: OrderEntranceItemViewHolder, position: Int) {
        holder.bind(items[position],redDotMap)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setData(data: List<OrderEntranceInfo>?,map: OrderRedDotResp.ResultMap?) {
        // A null list leaves both the old items and the old red-dot map in place, but the redraw
        // below still runs.
        if(null != data) {
            items.clear()
            items.addAll(data)
            redDotMap = map
        }

        notifyDataSetChanged()
    }

    companion object
}
