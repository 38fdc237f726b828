/*
 * Builds the home feed as a short list of section rows, one for each section whose data has
 * arrived. Each setter stores its data, adds its view type to viewTypes once, re-sorts by
 * typeOrder and refreshes the base adapter. As a result, rows show in the order favorite, label
 * list, subsidy list, CPA banner, whichever data comes first. A position maps straight to a
 * viewTypes entry, and binding reads the stored field for that type. The shown code only ever adds
 * types, so a section stays once shown and later calls just replace its data.
 */
package com.melnodex.tuanzhang.app_home.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.app_home.cpa.viewholder.CpaBannerViewHolder
import com.melnodex.tuanzhang.app_home.cpa.entity.HomeCpaEntrance
import com.melnodex.tuanzhang.app_home.favorite.entity.FavoritePriceInfoResp
import com.melnodex.tuanzhang.app_home.favorite.holder.FavoriteViewHolder
import com.melnodex.tuanzhang.app_home.label.LabelListViewHolder
import com.melnodex.tuanzhang.app_home.label.entity.HongBaoResp
import com.melnodex.tuanzhang.app_home.label.entity.LabelListResp
import com.melnodex.tuanzhang.app_home.subsidy.SubsidyListHolder
import com.melnodex.tuanzhang.base.entity.Goods
import com.melnodex.tuanzhang.base_widget.adapter.ItemSourceAdapter

/**
 * 主页信息流适配器
 */
class HomeFeedAdapter : ItemSourceAdapter() {

    /**
     * Ordered row types: the list's size is the item count and its index is the adapter position.
     */
    private val viewTypes = mutableListOf<Int>()
    private var favoriteInfo: FavoritePriceInfoResp.Result? = null
    private var iconConfigs: List<LabelListResp.Result.IconConfigVo>? = null
    private var hongBaoUrls: List<HongBaoResp.Result.Url>? = null
    private var goodsList: List<Goods>? = null
    private var cpaEntrance: HomeCpaEntrance? = null

    companion object {
        const val TYPE_FAVORITE = 101
        const val TYPE_LABEL_LIST = 102
        const val TYPE_SUBSIDY_LIST = 103
        const val TYPE_CPA_BANNER = 104

        /**
         * Rank used to sort viewTypes. For example, adding TYPE_FAVORITE to [104] gives [104,
         * 101], which the sort turns into [101, 104].
         */
        private val typeOrder = mapOf(
            TYPE_FAVORITE to 0,
            TYPE_LABEL_LIST to 1,
            TYPE_SUBSIDY_LIST to 2,
            TYPE_CPA_BANNER to 3
        )
    }

    /**
     * Unlike the other setters, this one also stores null, so the favorite row is still added and
     * is bound with a null result.
     */
    fun setFavoriteInfo(result: FavoritePriceInfoResp.Result?) {
        this.favoriteInfo = result
        if (!viewTypes.contains(TYPE_FAVORITE)) {
            viewTypes.add(TYPE_FAVORITE)
            if (viewTypes.size > 1) {
                viewTypes.sortWith { a, b -> compareValues(typeOrder[a], typeOrder[b]) }
            }
        }
        getBaseAdapter().notifyDataSetChanged()
    }

    fun setGoodsList(goodsList: List<Goods>?) {
        if (goodsList != null) {
            this.goodsList = goodsList
            if (!viewTypes.contains(TYPE_SUBSIDY_LIST)) {
                viewTypes.add(TYPE_SUBSIDY_LIST)
                if (viewTypes.size > 1) {
                    viewTypes.sortWith { a, b -> compareValues(typeOrder[a], typeOrder[b]) }
                }
            }
            getBaseAdapter().notifyDataSetChanged()
        }
    }

    fun setIconConfigs(iconConfigs: List<LabelListResp.Result.IconConfigVo>?) {
        if (iconConfigs != null) {
            this.iconConfigs = iconConfigs
            if (!viewTypes.contains(TYPE_LABEL_LIST)) {
                viewTypes.add(TYPE_LABEL_LIST)
                if (viewTypes.size > 1) {
                    viewTypes.sortWith { a, b -> compareValues(typeOrder[a], typeOrder[b]) }
                }
            }
            getBaseAdapter().notifyDataSetChanged()
        }
    }

    /**
     * Stores the URLs without adding a row or refreshing. They reach the label row the next time
     * it is bound, since onBindViewHolder passes them along with iconConfigs.
     */
    fun setHongBaoUrls(hongBaoUrls: List<HongBaoResp.Result.Url>?) {
        if (hongBaoUrls != null) {
            this.hongBaoUrls = hongBaoUrls
        }
    }

    fun setCpaEntrance(cpaEntrance: HomeCpaEntrance?) {
        // Any failed check returns early and leaves the previous entrance and rows unchanged. Only
        // a successful, permitted entrance that has goods adds the banner.
        if (cpaEntrance == null) return
        if (!cpaEntrance.success) return
        if (!cpaEntrance.hasPermission) return
        if (cpaEntrance.goodsList.isNullOrEmpty()) return

        // This is assigned before TYPE_CPA_BANNER is added, so a banner row exists only once
        // cpaEntrance is non-null, which the bind step relies on.
        this.cpaEntrance = cpaEntrance
        if (!viewTypes.contains(TYPE_CPA_BANNER)) {
            viewTypes.add(TYPE_CPA_BANNER)
            if (viewTypes.size > 1) {
                viewTypes.sortWith { a, b -> compareValues(typeOrder[a], typeOrder[b]) }
            }
        }
        getBaseAdapter().notifyDataSetChanged()
    }

    override fun isHeaderViewType(viewType: Int): Boolean {
        return viewTypes.contains(viewType)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only the four types ranked in typeOrder are ever put into viewTypes, so the else branch
        // is reached only for some other type.
        return when (viewType) {
            TYPE_FAVORITE -> FavoriteViewHolder.create(parent)
            TYPE_LABEL_LIST -> LabelListViewHolder.create(parent)
            TYPE_SUBSIDY_LIST -> SubsidyListHolder.create(parent)
            TYPE_CPA_BANNER -> CpaBannerViewHolder.create(parent)
            else -> throw IllegalArgumentException("unknown viewType $viewType")
        }
    }

    /**
     * Dispatches on the holder class rather than the position, and gives each holder the latest
     * stored data for its section.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FavoriteViewHolder) {
            holder.bind(favoriteInfo)
        } else if (holder is LabelListViewHolder) {
            holder.bind(iconConfigs, hongBaoUrls)
        } else if (holder is SubsidyListHolder) {
            holder.bindGoods(goodsList)
        } else if (holder is CpaBannerViewHolder) {
            holder.bind(cpaEntrance!!)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return viewTypes[position]
    }

    override fun getItemCount(): Int {
        return viewTypes.size
    }
}
