/*
 * Renders one promotional entry: a rounded banner image above a horizontal row of goods cards
 * driven by CpaGoodsAdapter. create inflates the row layout, init wires the nested list once per
 * holder, and bind pushes the entrance's image, goods and jump url into those views on every
 * rebind. Tapping the row reports a click event and opens the jump url as a web page, and each
 * bind reports an impression.
 */
package com.melnodex.tuanzhang.app_home.cpa.viewholder

import android.graphics.Rect
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.app_home.R
import com.melnodex.tuanzhang.app_home.cpa.adapter.CpaGoodsAdapter
import com.melnodex.tuanzhang.app_home.cpa.entity.HomeCpaEntrance
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.base_widget.circle.CornerMask
import com.valdanor.logger.Logger2
import com.valdanor.tracking.EventTracker

internal class CpaBannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val bannerImage: ImageView
    private val goodsListView: RecyclerView

    /**
     * One adapter per holder, reused across binds; setData swaps its contents.
     */
    private val goodsAdapter = CpaGoodsAdapter()

    companion object {
        fun create(parent: ViewGroup): CpaBannerViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.home_cpa_item, parent, false)
            return CpaBannerViewHolder(view)
        }
    }

    init {
        bannerImage = itemView.findViewById(R.id.home_cpa_banner)
        goodsListView = itemView.findViewById(R.id.home_cpa_goods_list)

        goodsListView.adapter = goodsAdapter
        goodsListView.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        goodsListView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect,
                                        view: View,
                                        parent: RecyclerView,
                                        state: RecyclerView.State) {
                // Every card, the first included, gets an 8dp left gap and no other offset.
                outRect.set(ScreenUtil.dpToPx(8f), 0, 0, 0)
            }
        })
    }

    fun bind(info: HomeCpaEntrance) {
        val headImageUrl = info.headImageUrl
        Glide.with(itemView.context).load(headImageUrl)
            .transform(CornerMask(ScreenUtil.dpToPx(4f), 0)).into(bannerImage)

        val goodsList = info.goodsList
        goodsAdapter.setData(goodsList, info)

        // Rebinding replaces the previous listener, so a tap always uses the entry from the latest
        // bind.
        itemView.setOnClickListener {
            EventTracker.create().withPageSn("109433").withOp("click").withPageElSn("6512100")
                .report()
            val jumpUrl = info.jumpUrl
            Logger2.info("HomeCpaViewHolder", "onClick jumpUrl " + jumpUrl)
            // The click event is reported even when jumpUrl is null or empty; only the navigation
            // is skipped.
            if (!TextUtils.isEmpty(jumpUrl)) {
                Router2.startPage(itemView.context, RouteRequest2("web", null, jumpUrl))
            }
        }

        // Runs on each bind, so scrolling the row away and back reports another impression.
        EventTracker.create().withPageSn("109433").withOp("impr").withPageElSn("6512099").report()
    }
}
