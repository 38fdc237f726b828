/*
 * Binds one goods cell. It loads the thumbnail with a 2dp corner mask and shows the price after
 * the coupon is taken off. Tapping the cell reports a click event and then opens a fixed web
 * channel page. Instances come from create, which inflates the item layout; the adapter then
 * overrides its width.
 */
package com.melnodex.tuanzhang.app_home.subsidy

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.app_home.R
import com.melnodex.tuanzhang.base.entity.Goods
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.base_widget.circle.CornerMask
import com.melnodex.tuanzhang.base_widget.price.PriceFormatter
import com.melnodex.tuanzhang.network.host.HostConfig
import com.valdanor.tracking.EventTracker

class SubsidyGoodsHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val imageView: ImageView = itemView.findViewById(R.id.home_subsidy_goods_image)
    private val priceView: TextView = itemView.findViewById(R.id.home_subsidy_goods_price)

    fun bind(goods: Goods) {
        Glide.with(imageView)
            .load(goods.goodsThumbnailUrl)
            .transform(CornerMask(ScreenUtil.dpToPx(2f), 0))
            .into(imageView)
        // Amounts are in hundredths, e.g. minGroupPrice 1990 and couponPrice 500 give 1490 / 100 =
        // 14.9. Converting to Double before dividing keeps the fraction, and a coupon above the
        // price yields a negative value.
        val price = (goods.minGroupPrice - goods.couponPrice).toDouble() / 100
        priceView.text = PriceFormatter.format(price)
        // Every cell opens the same URL whatever goods it shows. Each rebind replaces the previous
        // listener.
        itemView.setOnClickListener {
            EventTracker.create().withPageSn("109433").withOp("click").withPageElSn("6137577").report()
            val url = "${HostConfig.getInstance().mobileHost}/csr/duo_transfer_channel.html?resourceType=39996"
            Router2.startPage(itemView.getContext(), RouteRequest2("web", null, url))
        }
    }

    companion object {

        fun create(parent: ViewGroup): SubsidyGoodsHolder {
            // Passing the parent with attachToRoot false resolves the XML layout params without
            // attaching the view, which RecyclerView does itself. The adapter edits those params
            // right after this.
            val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.home_subsidy_goods_item, parent, false)
            return SubsidyGoodsHolder(itemView)
        }

    }

}
