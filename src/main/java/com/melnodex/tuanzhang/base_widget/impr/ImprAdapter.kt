/*
 * Callback contract through which a host provides visible list positions and receives newly shown
 * ones.
 */
package com.melnodex.tuanzhang.base_widget.impr

interface ImprAdapter {

    fun getVisiblePositions(): List<Int>?

    fun onTracked(positions: List<Int>)

}
