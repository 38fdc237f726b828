/*
 * Shows one goods row: thumbnail, name with inline icons, tag labels, the price after coupon, and
 * either an extra-discount line or a sales count. bind fills every view from a Goods object and
 * uses the position and list size for the divider, the first-row margin and the tracking index. It
 * then sets a click handler that reports a click event and opens the goods landing page through
 * the web route. bindTags reuses the tag TextViews already in the layout instead of creating
 * views, and GoodsListAdapter obtains holders through create.
 */
package com.melnodex.tuanzhang.app_home.holder

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.app_home.AppHomeResources
import com.melnodex.tuanzhang.base.entity.Goods
import com.melnodex.tuanzhang.base.storage.ColorUtils
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.base_widget.circle.CornerMask
import com.melnodex.tuanzhang.base_widget.price.PriceFormatter
import com.melnodex.tuanzhang.base_widget.span.GlideCenterImageSpan
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.network.host.HostConfig
import com.valdanor.tracking.EventTracker

/**
 * 拼单商品信息流视图
 */
class GoodsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val goodsImage: ImageView = itemView.findViewById(AppHomeResources.Id.c_home_goods_image)
    private val goodsName: TextView = itemView.findViewById(AppHomeResources.Id.c_home_goods_name)
    private val goodsPrice: TextView = itemView.findViewById(AppHomeResources.Id.c_home_goods_price)
    private val pddPrice: TextView = itemView.findViewById(AppHomeResources.Id.c_home_goods_pdd_price)
    private val salesTip: TextView = itemView.findViewById(AppHomeResources.Id.c_home_goods_sales_tip)
    private val tagContainer: ViewGroup = itemView.findViewById(AppHomeResources.Id.c_home_goods_tag)
    private val divider: View = itemView.findViewById(AppHomeResources.Id.c_home_goods_divider)
    /**
     * Resolved once per holder and passed as the default to ColorUtils.parseColor for each tag.
     */
    private val tagColor: Int = itemView.context.resources.getColor(AppHomeResources.Color.goods_tag_default_text)

    fun bind(goods: Goods, position: Int, count: Int) {
        Glide.with(goodsImage)
            .load(goods.goodsThumbnailUrl)
            .transform(CornerMask(ScreenUtil.dpToPx(2f), 0))
            .into(goodsImage)

        val iconList = goods.iconList
        val name = goods.goodsName
        if (iconList != null && iconList.isNotEmpty() && !name.isNullOrEmpty()) {
            val ssb = SpannableStringBuilder(name)
            // Icons without a positive width and height are dropped. The rest are reversed because
            // each is inserted at index 0, so icons A and B end up in the order A, B, name.
            iconList.filterNotNull()
                .filter { it.width > 0 && it.height > 0 }
                .reversed()
                .forEach { icon ->
                    val url = icon.url
                    val height = 14f  // 设置图标高度 14dp
                    // Scales the icon to a 14dp height while keeping its aspect ratio. For
                    // example, a 40x20 icon becomes 28x14dp.
                    val width = icon.width * height / icon.height
                    if (!url.isNullOrEmpty()) {
                        val span = GlideCenterImageSpan.Builder()
                            .setUrl(url)
                            .setWidth(ScreenUtil.dpToPx(width))
                            .setHeight(ScreenUtil.dpToPx(height))
                            .setRightMargin(ScreenUtil.dpToPx(4f))
                            .let { GlideCenterImageSpan(goodsName, it, null) }
                        // Each icon takes a one-character placeholder space at the start of the
                        // name, and the span covers just that character.
                        ssb.insert(0, " ")
                        ssb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            goodsName.text = ssb
        } else {
            goodsName.text = goods.goodsName
        }

        bindTags(goods.tagList?.filterNotNull())

        // Prices are held in hundredths. For example, a fact price of 1999 minus a coupon of 500
        // gives 1499, which is formatted from 14.99.
        val actualPrice = goods.goodsFactPrice - goods.couponPrice
        goodsPrice.text = PriceFormatter.format(actualPrice.toDouble() / 100.0)

        val cheapTip = goods.cheapTip
        // A non-zero cheapTip replaces the sales line. The sales line shows only when there is no
        // cheapTip and salesTip is not empty.
        if (cheapTip != null && cheapTip != 0L) {
            pddPrice.visibility = View.VISIBLE
            salesTip.visibility = View.GONE
            val priceText = PriceFormatter.format(cheapTip.toDouble() / 100.0)
            pddPrice.text = "商家额外让利${priceText}元"
        } else {
            pddPrice.visibility = View.GONE
            if (!TextUtils.isEmpty(goods.salesTip)) {
                salesTip.visibility = View.VISIBLE
                salesTip.text = "已拼${goods.salesTip}件"
            } else {
                salesTip.visibility = View.GONE
            }
        }

        // Hides the divider under the last row only.
        divider.visibility = if (position == count - 1) View.GONE else View.VISIBLE

        // The listener captures this bind's goods and position, so a recycled holder reports and
        // opens the item it was last bound to. goods_sign is sent as an empty value when it is
        // null.
        itemView.setOnClickListener {
            EventTracker.create()
                .withPageSn("109433")
                .withOp("click")
                .withPageElSn("6137139")
                .put("goods_id", goods.goodsId.toString())
                .put("idx", position.toString())
                .report()

            // 打开商品落地页
            val url = HostConfig.getInstance().mobileHost +
                "/csr/duo_coupon_landing.html?goods_id=${goods.goodsId}&goods_sign=${goods.goodsSign ?: ""}" +
                "&auto_take=1&refer_page_name=duo_cms_mall&dis_wxapp=1"
            // The landing URL is opened through the web route, with a flag that shows the tool
            // bar.
            val bundle = Bundle().apply {
                putBoolean("show_tool_bar", true)
            }
            Router2.startPage(itemView.context, RouteRequest2("web", bundle, url))
        }

        // Only the first row gets the extra 12dp of space above its image.
        if (position == 0) {
            val layoutParams = goodsImage.layoutParams as android.view.ViewGroup.MarginLayoutParams
            layoutParams.topMargin = ScreenUtil.dpToPx(12f)
        }
    }

    /**
     * Null or empty tags hide the container. Otherwise the first tags.size children show the tags
     * in order and the rest are hidden. Every child is cast to TextView, and tags beyond the child
     * count are not shown.
     */
    private fun bindTags(tags: List<Goods.Tag>?) {
        if (tags.isNullOrEmpty()) {
            tagContainer.visibility = View.GONE
            return
        }

        tagContainer.visibility = View.VISIBLE
        for (i in 0..<tagContainer.childCount) {
            val textView = tagContainer.getChildAt(i) as TextView
            if (i < tags.size) {
                textView.visibility = View.VISIBLE
                textView.text = tags[i].text
                textView.setTextColor(ColorUtils.parseColor(tags[i].color, tagColor))
            } else {
                textView.visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * Inflates without attaching, since RecyclerView adds the row view itself.
         */
        fun create(parent: ViewGroup): GoodsViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(AppHomeResources.Layout.home_goods_item, parent, false)
            return GoodsViewHolder(itemView)
        }
    }
}
