/*
 * Receives an integer's previous and new value when it changes.
 */
package com.melnodex.tuanzhang.base.listener

interface IntPairListener {
    fun onChanged(oldValue: Int, newValue: Int)
}
