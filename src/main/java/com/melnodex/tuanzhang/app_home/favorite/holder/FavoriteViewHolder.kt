/*
 * Renders one favorites row in a RecyclerView. create inflates the item layout, and bind fills the
 * row from a price-info result or shows a default sync prompt. bind then sets a click listener
 * that hides the red dot, reports a tracking event and opens a web page through the router.
 */
package com.melnodex.tuanzhang.app_home.favorite.holder

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melnodex.tuanzhang.app_home.R
import com.melnodex.tuanzhang.app_home.favorite.entity.FavoritePriceInfoResp
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.network.host.HostConfig
import com.valdanor.tracking.EventTracker

class FavoriteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val titleView = itemView.findViewById<TextView>(R.id.c_home_favorite_title)
    private val tipView = itemView.findViewById<TextView>(R.id.c_home_favorite_tip)
    private val redDotView = itemView.findViewById<View>(R.id.c_home_favorite_red_dot)

    companion object {
        fun create(parent: ViewGroup): FavoriteViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.c_home_item_favorite, parent, false)
            return FavoriteViewHolder(view)
        }
    }

    fun bind(result: FavoritePriceInfoResp.Result?) {
        // A null result, or any type other than HAS_CHEAP, falls to the else branch, which shows
        // the sync prompt.
        if (result?.type == FavoritePriceInfoResp.Result.HAS_CHEAP) {
            val amount = result.amount
            val redPoint = result.redPoint == true
            val amountTip = "直降${amount / 100}元"

            val content = "您收藏的拼多多商品" + amountTip
            val spannable = SpannableString(content)

            // amountTip is appended last, so the span runs from its start to the end of the string
            // and colours only the price-drop text.
            val start = content.indexOf(amountTip)
            if (start >= 0) {
                val foregroundColorSpan = ForegroundColorSpan(itemView.context.resources.getColor(R.color.c_favorite_color1))
                val end = spannable.length
                spannable.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            titleView.text = spannable

            tipView.visibility = View.GONE
            redDotView.visibility = if (redPoint) View.VISIBLE else View.GONE

        } else {
            titleView.text = "同步拼多多收藏"
            tipView.visibility = View.VISIBLE
            redDotView.visibility = View.GONE
        }

        // The listener is replaced on every bind, so a recycled holder never keeps a handler from
        // an earlier row.
        itemView.setOnClickListener {
            // Hiding the dot only changes this view, so the next bind sets it again from
            // result.redPoint.
            if (redDotView.visibility == View.VISIBLE) {
                redDotView.visibility = View.GONE
            }

            EventTracker.create()
                    .withPageSn("109433")
                    .withOp("click")
                    .withPageElSn("6137700")
                    .report()

            // The page URL is built from the configured mobile host and opened through the
            // router's "web" route.
            val url = "${HostConfig.getInstance().mobileHost}/csr/duo_collection.html?__page=col"
            Router2.startPage(itemView.context, RouteRequest2("web", null, url))
        }
    }
}
