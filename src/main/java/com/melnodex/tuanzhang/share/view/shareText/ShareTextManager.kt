/*
 * Builds the selectable share texts for the horizontal text list, tracks which one is selected and
 * keeps shortRedUrl applied to every entry. bindResult must run first: it fills the items, creates
 * the adapter, layout manager and decoration, and starts exposure tracking on bind and on every
 * scroll. setShortRedUrl may be called before or after bindResult, because a stored link is
 * applied to new items and a later link is pushed to the existing items and the adapter.
 */
package com.melnodex.tuanzhang.share.view.shareText

import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.share.R
import com.melnodex.tuanzhang.share.bean.GenerateUrlResponse
import com.melnodex.tuanzhang.share.bean.TextMaterial
import com.melnodex.tuanzhang.share.dispatch.ShareUtils
import com.melnodex.tuanzhang.share.fragment.ShareFragmentV4
import com.melnodex.tuanzhang.share.view.impr.ImprManager
import com.valdanor.logger.Logger2

/**
 * 管理文案选择逻辑，向外提供已选文案，显示"选中"逻辑
 */
class ShareTextManager(val fragment: ShareFragmentV4, rootView: View) {

    private val recyclerView = rootView.findViewById<RecyclerView>(R.id.app_share_share_text_view)!!

    lateinit var adapter: ShareTextAdapter

    /**
     * Starts at 0, which is the generated default text whenever that text is non-empty.
     */
    var selectedPosition = 0
        private set

    private var items: List<ShareTextItem>? = null
    private var exposureTracker: ImprManager? = null
    private var shortRedUrl: String? = null

    /**
     * 获取选中的文案
     */
    val selectedText: String?
        get() = items?.getOrNull(selectedPosition)?.shareText?.text

    fun setShortRedUrl(shortRedUrl: String) {
        this.shortRedUrl = shortRedUrl
        items?.forEach {
            it.redLink = shortRedUrl
        }
        // Before bindResult, items is null, so the lateinit adapter is not touched.
        items?.let { adapter.setDataList(it) }
    }

    /**
     * 绑定结果，解析出全部文案，显示第一个
     */
    fun bindResult(result: GenerateUrlResponse.ResultBean) {
        items = ArrayList()
        // The default text is built with a null material and placed first. Each material with
        // non-empty text then adds one entry, so if the default is empty the first material moves
        // to index 0.
        val defaultText = ShareUtils.generateShareText(result, null, fragment.resources)
        if (!defaultText.isNullOrEmpty()) {
            val material = TextMaterial(defaultText, 0)
            (items as ArrayList<ShareTextItem>).add(
                ShareTextItem(
                    material,
                    result.shortUrl
                ).apply { if (shortRedUrl != null) redLink = shortRedUrl }
            )
        }
        result.materialInfo?.textVOList?.forEach { material ->
            if (material != null && !TextUtils.isEmpty(material.text)) {
                val text = ShareUtils.generateShareText(
                    result,
                    material.text, fragment.resources
                )
                if (!text.isNullOrEmpty())
                    (items as ArrayList<ShareTextItem>).add(
                        ShareTextItem(
                            TextMaterial(text, material.source),
                            result.shortUrl
                        ).apply { if (shortRedUrl != null) redLink = shortRedUrl }
                    )
            }
        }
        adapter = ShareTextAdapter(this, recyclerView)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(adapter.getItemDecoration())
        recyclerView.layoutManager =
            LinearLayoutManager(fragment.activity, RecyclerView.HORIZONTAL, false)
        adapter.setDataList(items!!)
        exposureTracker = ImprManager(adapter)
        exposureTracker?.track()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                exposureTracker?.track()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                exposureTracker?.track()
            }
        })
    }

    fun onSelectChanged(position: Int) {
        Logger2.info(TAG, "onSelectChanged position=$position")
        // The old position is refreshed before the index changes so it redraws as unselected. This
        // needs bindResult to have run, since adapter is lateinit.
        adapter.notifyItemChanged(selectedPosition)
        selectedPosition = position
    }

    companion object {
        private val TAG = "ShareTextManager"
    }
}
