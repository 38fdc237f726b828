/*
 * Holds the browser's currently shown page as LiveData, written by the fragment's scroll listener
 * and observed by video holders.
 */
package com.melnodex.tuanzhang.app_photo.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class PositionViewModel : ViewModel() {

    private val position: MutableLiveData<Int> = MutableLiveData()

    fun getPosition(): MutableLiveData<Int> {
        return position
    }

}
