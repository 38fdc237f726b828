/*
 * Loads the home opt list and top search keywords through HomeApi, publishing each result to its
 * own LiveData. The opt list is requested only once a cps sign is present, after one refresh
 * attempt if needed. Each call launches a new coroutine in viewModelScope, so values are set on
 * the main thread.
 */
package com.melnodex.tuanzhang.app_home.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melnodex.tuanzhang.app_home.api.HomeApi
import com.melnodex.tuanzhang.app_home.entity.HomeOptResp
import com.melnodex.tuanzhang.app_home.entity.HomeSearchKeywordResp
import com.melnodex.tuanzhang.base.cpssign.CpsSignManager
import com.melnodex.tuanzhang.network.resource.Resource
import com.melnodex.tuanzhang.network.resource.ResultStatus
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {

    private val repository = HomeApi()

    val optListLiveData = MutableLiveData<Resource<HomeOptResp>>()
    val searchKeywordLiveData = MutableLiveData<Resource<HomeSearchKeywordResp>>()

    fun getOptList() {
        viewModelScope.launch {
            // The opt list needs a cps sign; fetch it once when it is missing
            if (CpsSignManager.getCpsSign() == null) {
                CpsSignManager.updateCpsSign()
                if (CpsSignManager.getCpsSign() == null) {
                    // Publishes an ERROR resource with code -1 and no data instead of querying, so
                    // observers still see an outcome.
                    optListLiveData.value = Resource(ResultStatus.ERROR, null, -1, "cpsSign获取失败")
                    return@launch
                }
            }
            optListLiveData.value = repository.queryOptList()
        }
    }

    fun getSearchKeyword() {
        viewModelScope.launch {
            searchKeywordLiveData.value = repository.queryTopKeywords()
        }
    }
}
