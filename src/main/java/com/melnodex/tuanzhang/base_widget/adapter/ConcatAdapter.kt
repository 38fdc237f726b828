/*
 * Presents two item sources as one RecyclerView list, with the header source's positions first and
 * the other source's after them. Each source receives this adapter at construction, so its
 * observer registrations land here.
 */
package com.melnodex.tuanzhang.base_widget.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class ConcatAdapter(
    private val headerAdapter: ItemSourceAdapter,
    private val adapter: ItemSourceAdapter
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        headerAdapter.setBaseAdapter(this)
        adapter.setBaseAdapter(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View types are routed by the header source's own test, so the two sources must not share
        // a view type value.
        return if(headerAdapter.isHeaderViewType(viewType)) {
            headerAdapter.onCreateViewHolder(parent, viewType)
        } else {
            adapter.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val headerCount = headerAdapter.getItemCount()
        if(position < headerCount) {
            headerAdapter.onBindViewHolder(holder, position)
        } else {
            // Positions after the headers are shifted back: with 2 headers, list position 5 binds
            // item 3 of the second source.
            adapter.onBindViewHolder(holder, position - headerCount)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val headerCount = headerAdapter.getItemCount()
        return if(position < headerCount) {
            headerAdapter.getItemViewType(position)
        } else {
            adapter.getItemViewType(position - headerCount)
        }
    }

    override fun getItemCount(): Int {
        return headerAdapter.getItemCount() + adapter.getItemCount()
    }

    fun getHeaderCount() = headerAdapter.getItemCount()

}
