/*
 * Holds the recommended list's loading row, a view holder with no binding logic. create inflates
 * the loading layout for the given container without attaching it, and RecyclerView attaches it.
 */
package com.melnodex.tuanzhang.app_personal.recommend

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.app_personal.PersonalResources
import android.view.View

class RecLoadingViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
    companion object {
        fun create(inflater: LayoutInflater, container: ViewGroup): RecLoadingViewHolder {
            val view = inflater.inflate(PersonalResources.Layout.recommend_loading_item, container, false)
            return RecLoadingViewHolder(view)
        }
    }
}
