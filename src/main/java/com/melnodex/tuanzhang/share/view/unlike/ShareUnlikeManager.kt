/*
 * Handles the material feedback button. Each tap raises a per-instance count, shows the first
 * toast for taps one to three and the second toast after that, and always reports a click event
 * with goodsId and maxMaterialSource.
 */
package com.melnodex.tuanzhang.share.view.unlike

import android.view.View
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.share.R
import com.melnodex.tuanzhang.share.fragment.ShareFragmentV4
import com.valdanor.logger.Logger2
import com.valdanor.tracking.EventTracker

/**
 * 管理分享面板：素材反馈
 */
class ShareUnlikeManager(
    private val fragment: ShareFragmentV4, rootView: View
) {

    private val unlikeButton = rootView.findViewById<View>(R.id.app_share_unlike_feedback_btn)!!

    private var clickCount = 0

    init {
        unlikeButton.setOnClickListener { handleUnlike() }
    }

    private fun handleUnlike() {
        clickCount++
        Logger2.info(TAG, "handleUnlike clickCount=$clickCount")
        // The count is never reset, so it covers the whole life of this manager.
        if (clickCount <= 3) {
            ToastUtil.show("谢谢反馈，我们会尽快审核素材")
        } else {
            ToastUtil.show("已收到反馈了哦")
        }
        EventTracker.create().withPageSn("12257").withPageElSn("4781937")
            .put("share_type", "material").put("goods_id", fragment.goodsId.toString()).put(
                "media_type", fragment.maxMaterialSource.toString()
            ).withOp("click").report()
    }

    companion object {
        private val TAG = "ShareUnlikeManager"
    }
}
