/*
 * A source implements this adapter-shaped contract with positions counted from zero within itself,
 * so that another adapter can combine several sources.
 */
package com.melnodex.tuanzhang.base_widget.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

interface ItemSource {
    fun getItemCount(): Int
    fun getItemViewType(position: Int): Int
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver)
}
