/*
 * Shows a search input with a tag list of past queries, driven by a JSApiSearchBarReq and a
 * callback found through the route params. onCreate reads both, onViewCreated wires the input, and
 * onActivityCreated starts the history observer, so views exist before tags are drawn. A submitted
 * or tapped query goes to the callback's onQuery, then pop closes the screen through
 * onBackPressed, which also reports onBack with the input text. History is read, written and
 * cleared in SearchHistoryModel under a key built from the request's group.
 */
package com.melnodex.tuanzhang.jsapi.setNavigationSearchBar

import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base_widget.tag.TagViewGroup
import com.melnodex.tuanzhang.webframe.R
import com.melnodex.tuanzhang.webframe.helper.WeakCallbackRegistry
import com.melnodex.tuanzhang.widget.search.SearchBar
import com.valdanor.merchant.util.DisplayUtils
import java.util.LinkedList

class SearchBarFragment : BaseFragment() {
    private lateinit var searchBar: SearchBar
    private lateinit var searchBarReq: JSApiSearchBarReq
    internal var searchBarCallback: JSApiSearchBarCallback? = null

    private val searchHistoryModel = SearchHistoryModel()

    private lateinit var deleteBtn: View
    private lateinit var tagViewGroup: TagViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val routeRequest2: RouteRequest2? = it.getParcelable("RouterParams")
            routeRequest2?.params?.let { bundle ->
                val searchBarCallbackId = bundle.getString(KEY_CALLBACK_ID)
                if (!TextUtils.isEmpty(searchBarCallbackId)) {
                    // The callback is looked up by the id string carried in the route params; a
                    // null or empty id leaves searchBarCallback null, so results reach nobody.
                    searchBarCallback = WeakCallbackRegistry.takeSearchBarCallback(searchBarCallbackId!!)
                }

                // A missing or wrong-typed request falls back to defaults: no hint, no group (so
                // no history), empty queries allowed, trimming on.
                searchBarReq = (bundle.getParcelable<Parcelable>(KEY_SEARCH_BAR_REQ) as? JSApiSearchBarReq)
                    ?: JSApiSearchBarReq(null, null)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_search_bar, container, false)
        return attachToStatusBarBackgroundLayout(view)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setStatusBarVisibility(true)
        setStatusBarBackgroundColor(Color.WHITE)
        setStatusBarForegroundColor(false)

        searchBar = view.findViewById(R.id.search_bar)
        val query = this.arguments?.let {
            return@let it.getParcelable<RouteRequest2>("RouterParams")?.params?.getString(KEY_QUERY)
        }
        if (!TextUtils.isEmpty(query)) {
            searchBar.getInputView().setText(query)
        }
        searchBar.getInputView().setHint(searchBarReq.placeholder ?: "")
        searchBar.getInputView().requestFocus()
        showSoftInput(searchBar.getInputView())
        searchBar.setSearchBarListener(object : SearchBar.SearchBarListener {
            override fun onQuery(query: String?) {
                // Trimming runs before the empty check; with trim on and allowEmpty false, "  "
                // becomes "" and is dropped with nothing recorded or reported.
                var queryText = query ?: return
                if (searchBarReq.trim) {
                    queryText = queryText.trim()
                }
                if (queryText.isEmpty() && !searchBarReq.allowEmpty) {
                    return
                }
                // History is written before the callback fires, and pop afterwards also triggers
                // onBack with the raw input text.
                updateHistory(queryText)
                searchBarCallback?.onQuery(queryText)
                pop()
                hideSoftInput()
            }

            override fun onBack() {
                searchBarCallback?.onBack(searchBar.getInputView().getText().toString())
                pop()
                hideSoftInput()
            }
        })

        deleteBtn = view.findViewById<View>(R.id.search_history_btn_delete)
        tagViewGroup = view.findViewById<TagViewGroup>(R.id.search_history_list)

        deleteBtn.setOnClickListener { clearHistory() }
    }

    /**
     * Runs after onViewCreated, so tagViewGroup and deleteBtn are set before the observer can draw
     * tags.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initHistory()
    }

    /**
     * onBack is reported before the base class handles the back press, so every close through pop
     * reports it too.
     */
    override fun onBackPressed(): Boolean {
        searchBarCallback?.onBack(searchBar.getInputView().getText().toString())
        return super.onBackPressed()
    }

    fun setSearchCallback(searchBarCallback: JSApiSearchBarCallback?) {
        this.searchBarCallback = searchBarCallback
    }

    private fun clearHistory() {
        val searchProviderKey = getStorageKey()
        if (searchProviderKey.isNullOrEmpty()) {
            return
        }
        // The tag list is only redrawn if the model publishes the change through
        // queryHistoryKeywords.
        searchHistoryModel.clearHistoryKeywords(searchProviderKey)
    }

    private fun initHistory() {
        val searchProviderKey = getStorageKey()
        if (searchProviderKey.isNullOrEmpty()) {
            return
        }
        // The observer is tied to this fragment's lifecycle and registered before the query, so
        // the loaded list reaches updateTagCloud.
        searchHistoryModel.queryHistoryKeywords.observe(this, Observer<LinkedList<String>> { t ->
            updateTagCloud(t, tagViewGroup)
        })
        searchHistoryModel.queryHistoryKeywords(searchProviderKey)
    }

    private fun updateHistory(query: String) {
        val searchProviderKey = getStorageKey()
        if (searchProviderKey.isNullOrEmpty()) {
            return
        }

        searchHistoryModel.updateHistoryKeywords(searchProviderKey, query)
    }

    /**
     * With no group, history is neither read, written nor cleared; group "order" gives
     * "search_history_with_group_order".
     */
    private fun getStorageKey(): String? {
        val group = searchBarReq?.group
        if (group.isNullOrEmpty()) {
            return null
        }
        return SEARCH_HISTORY_PREFIX + group
    }

    private fun updateTagCloud(data: List<String>?, parentView: TagViewGroup) {
        // Old tags are removed first; an empty or null list hides the delete button and leaves the
        // area blank.
        parentView.removeAllViews()
        if (data.isNullOrEmpty()) {
            deleteBtn.visibility = View.GONE
            return
        }
        deleteBtn.visibility = View.VISIBLE

        for (s in data) {
            // Null entries are skipped.
            s?.let {
                val item =
                    LayoutInflater.from(requireContext()).inflate(R.layout.search_history_item, null, false)
                val textView = item.findViewById<TextView>(R.id.search_history_item_text)
                textView!!.setText(it)
                val layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                // A tapped tag is sent as the query without trim or allowEmpty checks and without
                // updating history; setting the input first makes the onBack from pop carry the
                // same text.
                textView!!.setOnClickListener {
                    searchBarCallback?.onQuery(s)
                    searchBar.getInputView().setText(s)
                    pop()
                    hideSoftInput()
                }

                // 8dp to the right and 10dp below space the tags apart.
                layoutParams.setMargins(
                    0,
                    0,
                    DisplayUtils.dpToPx(8f),
                    DisplayUtils.dpToPx(10f)
                )
                parentView.addView(textView, layoutParams)
            }
        }
    }

    /**
     * Closing goes through onBackPressed, so the callback's onBack fires on every close.
     */
    internal fun pop() {
        onBackPressed()
    }

    companion object {
        const val KEY_QUERY = "search_bar_query"
        const val KEY_SEARCH_BAR_REQ = "search_bar_req"
        const val KEY_CALLBACK_ID = "search_bar_callback_id"
        private const val SEARCH_HISTORY_PREFIX = "search_history_with_group_"
        private const val TAG = "SearchBarFragment"
    }
}
