/*
 * Search bar that inflates its own layout in the constructor, binds a back button and an input
 * field, and reports both to one optional listener. Tapping back calls onBack, and pressing the
 * keyboard's search action passes the current input text to onQuery.
 */
package com.melnodex.tuanzhang.widget.search

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.melnodex.tuanzhang.webframe.WebFrameResources

/**
 * description: 搜索组件
 */
class SearchBar(context: Context, set: AttributeSet?) : ConstraintLayout(context, set),
    TextView.OnEditorActionListener {
    private var listener: SearchBarListener? = null
    private lateinit var backBtn: View
    private lateinit var inputView: EditText


    init {
        initView(context)
    }

    private fun initView(context: Context) {
        // attachToRoot is true, so the returned view is this bar itself and the ids are looked up
        // among its newly added children.
        val view = LayoutInflater.from(context)
            .inflate(WebFrameResources.LayoutRes.widget_search_bar, this, true)
        backBtn = view.findViewById(WebFrameResources.IdRes.widget_search_bar_btn_back)
        inputView = view.findViewById(WebFrameResources.IdRes.widget_search_bar_input)
        inputView.setOnEditorActionListener(this)
        backBtn.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                listener?.onBack()
            }
        })
        setBackgroundColor(Color.WHITE)
    }

    fun setSearchBarListener(listener: SearchBarListener?) {
        this.listener = listener
    }

    fun getBackView(): View = backBtn

    fun getInputView(): EditText = inputView

    /**
     * Only IME_ACTION_SEARCH is consumed, returning true even when no listener is set; any other
     * action returns false so the default editor handling still runs.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return when (actionId) {
            EditorInfo.IME_ACTION_SEARCH -> {
                val query = inputView.text?.toString()
                listener?.onQuery(query)
                true
            }
            else -> false
        }
    }

    interface SearchBarListener {
        fun onQuery(query: String?)
        fun onBack()
    }
}
