/*
 * Callback that receives the old and new index when a label changes.
 */
package com.melnodex.tuanzhang.app_home.label.listener

interface LabelChangeListener {
    fun onChanged(oldIndex: Int, newIndex: Int)
}
