package com.melnodex.tuanzhang.app_home.label.listener

interface OnLabelClickListener {
    /**
     * Called with the clicked view's id and the label's position in the list.
     */
    fun onItemClick(viewId: Int, position: Int)
}
