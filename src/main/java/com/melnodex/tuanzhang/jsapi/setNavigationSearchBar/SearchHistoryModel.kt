/*
 * Keeps a most-recent-first list of search keywords for each storage key. The list is stored in
 * SessionStore as a JSON array string and copied into LiveData for observers. Each public method
 * writes the store first and then publishes, so observers see what was saved. Reads and updates
 * both load through the private reader, which turns a missing or empty string into an empty list.
 */
package com.melnodex.tuanzhang.jsapi.setNavigationSearchBar

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.melnodex.tuanzhang.storage.SessionStore
import com.google.gson.reflect.TypeToken
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import java.util.LinkedList

/**
 * 管理搜索历史关键词的 ViewModel
 */
class SearchHistoryModel : ViewModel() {
    private val _queryHistoryKeywords = MutableLiveData<LinkedList<String>>()

    /**
     * 对外只读的历史关键词
     */
    val queryHistoryKeywords: LiveData<LinkedList<String>> get() = _queryHistoryKeywords

    /**
     * 获取历史搜索关键词
     */
    fun queryHistoryKeywords(key: String) {
        val historyList = getHistoryKeywordList(key)
        _queryHistoryKeywords.value = historyList
    }

    /**
     * 更新历史搜素关键词，当前仅支持记录10条关键词
     */
    fun updateHistoryKeywords(key: String, keyword: String?) {
        // Null, empty or whitespace-only keywords are ignored, and storage and LiveData stay
        // unchanged.
        if (keyword.isNullOrBlank()) return
        
        val historyList = getHistoryKeywordList(key)
        // 去掉重复的关键词
        historyList.remove(keyword)
        // 仅记录10条数据
        if (historyList.size >= HISTORY_KEYWORD_MAX_SIZE) {
            // The duplicate is removed first, so a repeat search only moves that keyword to the
            // front: ten entries that contain "a" drop to nine, and the oldest entry is kept.
            historyList.removeLast()
        }
        
        // 从头插入数据
        historyList.addFirst(keyword)
        SessionStore.putString(key, JsonFormatUtils.toJson(historyList) ?: "")
        
        _queryHistoryKeywords.value = historyList
    }

    /**
     * 清空关键词
     */
    fun clearHistoryKeywords(key: String) {
        SessionStore.putString(key, "")
        // Clearing publishes null rather than an empty list, so observers must handle null.
        _queryHistoryKeywords.value = null
    }

    /**
     * 从本地存储读取历史关键词列表
     */
    private fun getHistoryKeywordList(key: String): LinkedList<String> {
        val json = SessionStore.getString(key, "")
        if (json.isNullOrEmpty()) return LinkedList()

        val resultList: Any? = JsonFormatUtils.getGson().fromJson(json, object : TypeToken<LinkedList<String>>() {}.type)
        return (resultList as? LinkedList<String>) ?: LinkedList()
    }

    companion object {
        private const val HISTORY_KEYWORD_MAX_SIZE = 10
    }
}
