/*
 * Shows one goods card inside a promotional entry's horizontal row: a rounded thumbnail, a
 * discount label and the after-coupon price. bind fills the views from the goods and registers a
 * click that reports the goods id and opens the entry's shared jump url with that id appended. All
 * cards in a row therefore lead to the same page and differ only by goods_id.
 */
package com.melnodex.tuanzhang.app_home.cpa.viewholder

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.app_home.R
import com.melnodex.tuanzhang.app_home.cpa.entity.HomeCpaEntrance
import com.melnodex.tuanzhang.base.entity.Goods
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.base_widget.circle.CornerMask
import com.melnodex.tuanzhang.base_widget.price.PriceFormatter
import com.valdanor.logger.Logger2
import com.valdanor.tracking.EventTracker

internal class CpaGoodsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val goodsImage: ImageView
    private val discountText: TextView
    private val priceText: TextView

    companion object {
        fun create(parent: ViewGroup): CpaGoodsViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.home_cpa_goods_item, parent, false)
            return CpaGoodsViewHolder(view)
        }
    }

    init {
        goodsImage = itemView.findViewById(R.id.home_cpa_goods_image)
        discountText = itemView.findViewById(R.id.home_cpa_goods_discount)
        priceText = itemView.findViewById(R.id.home_cpa_goods_price)
    }

    fun bind(goods: Goods, info: HomeCpaEntrance) {
        Glide.with(itemView.context)
            .load(goods.goodsThumbnailUrl)
            .transform(CornerMask(ScreenUtil.dpToPx(3f), 0))
            .into(goodsImage)

        // Both amounts are divided by 100 before display; here the result is placed inside the
        // label text.
        discountText.setText("立减${goods.discountPrice / 100}元")
        // Dividing by 100.0 hands the formatter a Double with its fraction kept, e.g. 1250 becomes
        // 12.5.
        priceText.setText(PriceFormatter.format(goods.afterCouponPrice / 100.0))

        // Reset on each bind, so a recycled card always reports and opens the goods it now shows.
        itemView.setOnClickListener {
            EventTracker.create().withPageSn("109433").withOp("click").withPageElSn("6512101")
                .put("goods_id", goods.goodsId.toString())
                .report()
            val jumpUrl = info.jumpUrl
            Logger2.info("HomeCpaGoodsViewHolder", "onClick jumpUrl " + jumpUrl)
            if (!TextUtils.isEmpty(jumpUrl)) {
                // Append the goods id as a query parameter to the jump url
                val targetUrl = if (jumpUrl!!.contains("?")) {
                    "$jumpUrl&goods_id=${goods.goodsId}"
                } else {
                    "$jumpUrl?goods_id=${goods.goodsId}"
                }
                // Example: jumpUrl "/p" with goods id 42 opens "/p?goods_id=42", while "/p?a=1"
                // opens "/p?a=1&goods_id=42".
                Router2.startPage(itemView.context, RouteRequest2("web", null, targetUrl))
            }
        }
    }
}
