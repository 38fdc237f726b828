/*
 * Shows one recommended goods entry in a RecyclerView row. create inflates the item layout, and
 * the constructor looks up the child views once. bind then fills those views from a Goods and its
 * position: the thumbnail, the ad marker, the name with inline icon images in front of it, the tag
 * labels, the post-coupon price, and either a merchant discount tip or a sales count. The click
 * listener it sets reports a tracking event and then opens a coupon landing page through the web
 * route.
 */
package com.melnodex.tuanzhang.app_personal.recommend

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.app_personal.PersonalResources
import com.melnodex.tuanzhang.base.entity.Goods
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.base.storage.ColorUtils
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.base_widget.price.PriceFormatter
import com.melnodex.tuanzhang.base_widget.span.GlideCenterImageSpan
import com.melnodex.tuanzhang.network.host.HostConfig
import com.valdanor.tracking.EventTracker
import android.os.Bundle

class RecGoodsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val goodsImage: ImageView = itemView.findViewById(PersonalResources.Id.recommend_goods_image)
    private val adTag: View = itemView.findViewById(PersonalResources.Id.recommend_goods_ad_tag)
    private val goodsName: TextView = itemView.findViewById(PersonalResources.Id.recommend_goods_name)
    private val tagGroup: ViewGroup = itemView.findViewById(PersonalResources.Id.recommend_goods_tag)
    private val price: TextView = itemView.findViewById(PersonalResources.Id.recommend_goods_price)
    private val pddPrice: TextView = itemView.findViewById(PersonalResources.Id.recommend_pdd_price)
    private val salesTip: TextView = itemView.findViewById(PersonalResources.Id.recommend_sales_tip)


    /**
     * Default color handed to ColorUtils.parseColor alongside each tag's own color string.
     */
    private val tagTextColor = itemView.context.resources.getColor(PersonalResources.Color.tag_text_default)


    fun bind(goods: Goods?, index: Int) {
        // With null goods nothing is touched, so the row keeps whatever an earlier bind set.
        if (goods != null) {
            Glide.with(goodsImage).load(goods.goodsThumbnailUrl).into(goodsImage)
            // A missing adId counts as 0, so the ad marker shows only for a positive id.
            adTag.visibility = if ((goods.adId ?: 0L) > 0L) View.VISIBLE else View.GONE
            val tags = goods.iconList
            // Icons are drawn only in front of a non-empty name; otherwise the plain name,
            // possibly null, is set.
            if (!tags.isNullOrEmpty() && !goods.goodsName.isNullOrEmpty()) {
                val builder = SpannableStringBuilder(goods.goodsName)
                // Each icon is inserted at the front, so walk them in reverse to keep their order.
                tags.filterNotNull().filterNot {
                    // Dropping non-positive sizes keeps the width ratio below from dividing by
                    // zero.
                    it.height <= 0 || it.width <= 0
                }.reversed().forEach {
                    val url = it.url
                    // The width in dp keeps the icon's aspect ratio at a 14 dp height: a 60 by 28
                    // icon gives 14 * 60 / 28 = 30 dp.
                    val width = 14f * it.width / it.height
                    if (!url.isNullOrEmpty()) {
                        // The inserted space is the placeholder character that the image span
                        // covers, over range 0 to 1; an icon with an empty url gets no placeholder
                        // and no span.
                        builder.insert(0, " ")
                        builder.setSpan(
                            GlideCenterImageSpan(
                                goodsName,
                                GlideCenterImageSpan.Builder()
                                    .setUrl(url)
                                    .setWidth(ScreenUtil.dpToPx(width))
                                    .setHeight(ScreenUtil.dpToPx(14f))
                                    .setRightMargin(ScreenUtil.dpToPx(4f)),
                                null
                            ),
                            0,
                            1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                }
                goodsName.text = builder

            } else {
                goodsName.text = goods.goodsName

            }

            bindTags(goods.tagList?.filterNotNull())

            // Prices are in cents: a fact price of 1990 with a 500 coupon yields 14.9 before
            // formatting.
            price.text = PriceFormatter.format((goods.goodsFactPrice - goods.couponPrice) / 100.0)
            val cheapTip = goods.cheapTip
            // A non-zero cheapTip takes priority over the sales count, so at most one of the two
            // texts is visible.
            if (cheapTip != null && cheapTip != 0L) {
                pddPrice.visibility = View.VISIBLE
                salesTip.visibility = View.GONE
                val tip = PriceFormatter.format(cheapTip / 100.0)
                pddPrice.text = "商家额外让利${tip}元"
            } else {
                pddPrice.visibility = View.GONE
                if (!goods.salesTip.isNullOrEmpty()) {
                    salesTip.visibility = View.VISIBLE
                    salesTip.text = "已拼${goods.salesTip}件"
                } else {
                    salesTip.visibility = View.GONE
                }
            }

            // The listener captures the goods and index from this bind, and the next bind replaces
            // it.
            itemView.setOnClickListener {
                EventTracker.create()
                    .withPageSn("109448")
                    .withPageElSn("6137592")
                    .withOp("click")
                    .put("goods_id", goods.goodsId.toString())
                    .put("idx", index.toString())
                    .report()

                // A null goodsSign is sent as an empty parameter.
                val url = "${HostConfig.getInstance().mobileHost}/csr/duo_coupon_landing.html?goods_id=${goods.goodsId}&goods_sign=${goods.goodsSign ?: ""}&auto_take=1&refer_page_name=duo_personal_center&dis_wxapp=1"
                val bundle = Bundle()
                bundle.putBoolean("show_tool_bar", true)
                Router2.startPage(itemView.context, RouteRequest2("web", bundle, url))

            }
        }
    }

    private fun bindTags(list: List<Goods.Tag>?) {
        if (list == null || list.isEmpty()) {
            tagGroup.visibility = View.GONE
            return
        }
        tagGroup.visibility = View.VISIBLE
        // Tags fill the layout's existing children by position. Tags beyond the child count are
        // dropped and leftover children are hidden; for example, 3 children with 2 tags hides the
        // third. A non-TextView child is skipped but still uses up its index, so the tag at that
        // index is not shown.
        for (i in 0 until tagGroup.childCount) {
            val tv = tagGroup.getChildAt(i) as? TextView ?: continue
            if (i < list.size) {
                tv.visibility = View.VISIBLE
                tv.text = list[i].text
                tv.setTextColor(ColorUtils.parseColor(list[i].color, tagTextColor))
            } else {
                tv.visibility = View.GONE
            }
        }
    }

    companion object {

        fun create(parent: ViewGroup): RecGoodsViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(PersonalResources.Layout.recommend_goods_item, parent, false)
            return RecGoodsViewHolder(view)
        }
    }

}
