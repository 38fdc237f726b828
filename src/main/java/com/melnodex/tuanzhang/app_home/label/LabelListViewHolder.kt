/*
 * Shows the home label section: a horizontally scrolling grid backed by LabelAdapter, plus a
 * progress track whose line follows the scroll position. Each bind builds a new adapter and layout
 * manager for the given labels. A click on a label with a url opens that path under the mobile
 * host. Otherwise, for iconId "7", it opens the first hongBao URL with its launch_wx query
 * parameter removed. The progress track is shown only when there are more than five labels.
 */
package com.melnodex.tuanzhang.app_home.label

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.app_home.R
import com.melnodex.tuanzhang.app_home.label.entity.HongBaoResp
import com.melnodex.tuanzhang.app_home.label.entity.LabelListResp
import com.melnodex.tuanzhang.app_home.label.listener.OnLabelClickListener
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.network.host.HostConfig

class LabelListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {

        fun create(parent: ViewGroup): LabelListViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.home_label_list, parent, false)
            return LabelListViewHolder(view)
        }
    }

    private val list = itemView.findViewById<RecyclerView>(R.id.c_home_label_list)
    private val progressContainer = itemView.findViewById<View>(R.id.c_home_label_fl_progress)
    private val progressLine = itemView.findViewById<View>(R.id.home_label_progress_line)

    fun bind(
        labelList: List<LabelListResp.Result.IconConfigVo>?,
        hongBaoUrl: List<HongBaoResp.Result.Url>?
    ) {
        // A null or empty list returns early, leaving any adapter and progress state from an
        // earlier bind in place.
        if (labelList.isNullOrEmpty()) {
            return
        }
        // The listener closes over this bind's labelList and hongBaoUrl, so clicks always resolve
        // against the data passed here.
        val adapter = LabelAdapter()
        adapter.setListener(object : OnLabelClickListener {
            override fun onItemClick(viewId: Int, position: Int) {
                // The position may be out of range, for example NO_POSITION (-1); getOrNull turns
                // that into an ignored click.
                val vo = labelList.getOrNull(position) ?: return
                // A non-blank url takes priority over iconId. For example, url "a/b" opens
                // mobileHost + "/a/b".
                if (!vo.url.isNullOrBlank()) {
                    Router2.startPage(
                        itemView.context,
                        RouteRequest2("web", null, HostConfig.getInstance().mobileHost + "/" + vo.url)
                    )
                } else if ("7" == vo.iconId) {
                    if (!hongBaoUrl.isNullOrEmpty()) {
                        // Only the first entry of hongBaoUrl is used.
                        val url = hongBaoUrl[0].url
                        if (!url.isNullOrBlank()) {
                            val uri = Uri.parse(url)
                            // The query is rebuilt by clearing it and re-adding every parameter
                            // except launch_wx; for example ?a=1&launch_wx=1&b=2 becomes ?a=1&b=2.
                            // Because getQueryParameter returns the first value, a repeated key
                            // keeps only that value.
                            val newUri = uri.buildUpon().clearQuery()
                            val keys = uri.queryParameterNames
                            for (key in keys) {
                                if (key == "launch_wx") {
                                    continue
                                }
                                newUri.appendQueryParameter(key, uri.getQueryParameter(key))
                            }
                            Router2.startPage(
                                itemView.context,
                                RouteRequest2("web", null, newUri.toString())
                            )
                        }
                    }
                }
            }
        })
        // More than 10 labels use two rows in the horizontal grid; for example, 12 labels become 2
        // rows of 6 columns.
        val spanCount = if (labelList.size > 10) 2 else 1
        val layoutManager = GridLayoutManager(
            itemView.context,
            spanCount,
            GridLayoutManager.HORIZONTAL,
            false
        )
        list.adapter = (adapter)
        list.layoutManager = (layoutManager)
        list.setHasFixedSize(true)
        adapter.setItems(labelList)
        // This threshold matches LabelAdapter's cap of five cells per screen width, so the track
        // appears only when the cells overflow the screen.
        if (labelList.size <= 5) {
            progressContainer.visibility = View.GONE
        } else {
            progressContainer.visibility = View.VISIBLE
            list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(rv, dx, dy)
                    val range = rv.computeHorizontalScrollRange()
                    val extent = rv.computeHorizontalScrollExtent()
                    val offset = list.computeHorizontalScrollOffset()
                    // The fraction runs from 0 at the start of the scroll to 1 at the end. For
                    // example, range 2000, extent 1000 and offset 500 give 0.5; with a 200 px
                    // track and a 50 px line, translationX is (200 - 50) * 0.5 = 75.
                    val percent = (offset * 1.0 / (range - extent)).toFloat()
                    val tranX = (progressContainer.width - progressLine.width) * percent
                    progressLine.translationX = tranX
                }

                override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {

                }
            })
        }
    }
}
