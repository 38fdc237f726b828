/*
 * Base for sources combined by ConcatAdapter, which stores itself here.
 */
package com.melnodex.tuanzhang.base_widget.adapter

import androidx.recyclerview.widget.RecyclerView

abstract class ItemSourceAdapter : ItemSource {

    /**
     * Set by the ConcatAdapter constructor; reading it or registering an observer before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var baseAdapter: ConcatAdapter

    protected fun getBaseAdapter() = baseAdapter

    fun setBaseAdapter(baseAdapter: ConcatAdapter) {
        this.baseAdapter = baseAdapter
    }

    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        baseAdapter.registerAdapterDataObserver(observer)
    }

    abstract fun isHeaderViewType(viewType: Int): Boolean
}
