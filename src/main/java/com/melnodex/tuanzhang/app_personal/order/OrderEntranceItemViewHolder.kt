/*
 * Fills one order entrance cell. It sets the icon and name from the entry, then chooses a badge by
 * matching the entry's display name against the red-dot map. Entries other than 评价 show a count
 * badge in the record colours. The 评价 entry instead follows the server's type field: it shows a
 * count badge in the red-dot style, a bare dot, or nothing. A tap reports a click event and opens
 * the orders web page filtered by the entry's type.
 */
package com.melnodex.tuanzhang.app_personal.order

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.app_personal.R
import com.melnodex.tuanzhang.app_personal.order.entity.OrderEntranceInfo
import com.melnodex.tuanzhang.app_personal.order.entity.OrderRedDotResp
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.network.host.HostConfig
import com.valdanor.tracking.EventTracker

class OrderEntranceItemViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
    private val iconView : ImageView = itemView.findViewById(R.id.c_personal_order_item_icon)
    private val nameView : TextView =  itemView.findViewById(R.id.c_personal_order_item_name)
    private val badgeView : TextView =  itemView.findViewById(R.id.c_personal_order_item_badge)
    /**
     * A plain dot without a number, shown only for the 评价 entry when its type is 2.
     */
    private val redDotView : TextView = itemView.findViewById(R.id.c_personal_order_item_badge_red_hot)

    fun bind(info: OrderEntranceInfo,redDot : OrderRedDotResp.ResultMap?) {
        iconView.setImageResource(info.iconRes)
        nameView.text = info.name

        // Counts are keyed by the exact display name. A name outside these five, a null map or a
        // missing field leaves the count at 0, which hides the badge.
        var count = 0
        when (info.name) {
             "待付款" -> count = redDot?.order_un_pay?.number  ?: 0
             "待发货" -> count = redDot?.order_un_delivery?.number ?: 0
            "待收货" -> count = redDot?.order_un_receive?.number ?: 0
            "待分享" -> count = redDot?.order_groupping?.number ?: 0
            "评价" -> count = redDot?.order_un_comment?.number ?: 0
        }

        if(info.name == "评价") {
            // Only 评价 reads type: 7 shows the number if it is above zero, 2 shows the bare dot,
            // and any other value or a null map hides both.
            when(redDot?.order_un_comment?.type) {
                7 -> {
                    if(count > 0) {
                        var countShow = count.toString()
                        // Display is capped: 150 becomes "99+", while 99 stays "99".
                        if(count > 99) {
                            countShow = "99+"
                        }
                        // Colour and background are set every time the badge is shown, so a
                        // recycled view never keeps the other branch's style.
                        badgeView.setTextColor(ContextCompat.getColor(itemView.context,R.color.c_personal_holder_order_red_dot_color))
                        badgeView.background = ContextCompat.getDrawable(itemView.context, R.drawable.c_personal_order_red_dot_drawable);
                        badgeView.text = countShow
                        badgeView.visibility = View.VISIBLE
                        redDotView.visibility = View.GONE
                    }else {
                        badgeView.visibility = View.GONE
                        redDotView.visibility = View.GONE
                    }
                }
                2 -> {
                    badgeView.visibility = View.GONE
                    redDotView.visibility = View.VISIBLE
                }
                else -> {
                    badgeView.visibility = View.GONE
                    redDotView.visibility = View.GONE
                }
            }
        }else {
            if(count > 0) {
                var countShow = count.toString()
                if(count > 99) {
                    countShow = "99+"
                }
                badgeView.setTextColor(ContextCompat.getColor(itemView.context,R.color.c_personal_holder_order_record_red_dot_color))
                badgeView.background = ContextCompat.getDrawable(itemView.context, R.drawable.c_personal_order_record_red_dot_drawable);
                badgeView.text = countShow
                badgeView.visibility = View.VISIBLE
                redDotView.visibility = View.GONE
            }else {
                badgeView.visibility = View.GONE
                redDotView.visibility = View.GONE
            }
        }


        // The listener is replaced on every bind, so a recycled cell reports and opens the type of
        // the entry it now holds.
        itemView.setOnClickListener {
            EventTracker.create().withPageSn("109448").withPageElSn("6137595").withOp("click").put("type",info.type.toString()).report()

            // For example, the 待收货 entry with type 3 yields mobileHost +
            // /csr/orders.html?comment_tab=1&type=3.
            val url = HostConfig.getInstance().mobileHost + "/csr/orders.html" + "?comment_tab=1" + "&type=" + info.type

            Router2.startPage(itemView.context, RouteRequest2("web", null, url))
        }
    }

    companion object {
        /**
         * Inflated with attachToRoot false, because RecyclerView attaches item views itself.
         */
        fun create(parent: ViewGroup): OrderEntranceItemViewHolder {
            return OrderEntranceItemViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.c_personal_order_item,parent,false)
            )
        }
    }
}
