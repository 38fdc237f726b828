/*
 * Binds four share buttons found under rootView to a single click handler. Each tap first reports
 * a click event with the chosen channel, the count of checked items, the fragment's media source
 * and its goods id. It then hands the fragment's checkItems and shareText to the matching
 * ShareUtils call. Listeners are attached at construction, while show only makes the channel
 * container visible.
 */
package com.melnodex.tuanzhang.share.view.channel

import android.view.View
import com.melnodex.tuanzhang.share.R
import com.melnodex.tuanzhang.share.dispatch.ShareUtils
import com.melnodex.tuanzhang.share.fragment.ShareFragmentV4
import com.valdanor.tracking.EventTracker

class ShareChannelPanel(
    private val fragment: ShareFragmentV4,
    private val rootView: View
) {
    /**
     * All five views are looked up in the constructor. If rootView lacks one of these ids,
     * assigning the null result to a non-null field throws, and construction fails.
     */
    private val channelView: View = rootView.findViewById(R.id.app_share_share_channel_view)
    private val wechatFriendsButton: View = rootView.findViewById(R.id.app_share_btn_wechat_friends)
    private val wechatMomentsButton: View = rootView.findViewById(R.id.app_share_btn_wechat_moments)
    private val saveMaterialsButton: View = rootView.findViewById(R.id.app_share_btn_save_materials)
    private val moreButton: View = rootView.findViewById(R.id.app_share_btn_more)

    init {
        wechatFriendsButton.setOnClickListener { onShareClick(it) }
        wechatMomentsButton.setOnClickListener { onShareClick(it) }
        saveMaterialsButton.setOnClickListener { onShareClick(it) }
        moreButton.setOnClickListener { onShareClick(it) }
    }

    fun show() {
        channelView.visibility = View.VISIBLE
    }

    private fun onShareClick(v: View) {
        // Views are matched by reference. Any other view maps to an empty channel string, and the
        // dispatch chain below then does nothing, so only the event is reported.
        val shareChannelStr = if (v == wechatFriendsButton) {
            "wechat"
        } else if (v == wechatMomentsButton) {
            "moments"
        } else if (v == saveMaterialsButton) {
            "album"
        } else if (v == moreButton) {
            "other"
        } else {
            ""
        }

        EventTracker.create()
            .withOp("click")
            .withPageSn("12257")
            .withPageSection("3517204")
            .withPageElSn("3520300")
            .put("share_type","material")
            .put("selected_picture_count", fragment.checkItems?.count { it.isChecked }.toString())
            .put("share_channel", shareChannelStr)
            .put("media_type", fragment.maxMaterialSource.toString())
            .put("goods_id", fragment.goodsId.toString())
            .report()

        // The share action runs only after the event has been reported, following the same button
        // order as the channel mapping above.
        if (v == wechatFriendsButton) {
            // 分享给微信好友
            ShareUtils.shareImagesFromFragment(
                fragment.checkItems,
                fragment,
                fragment.shareText
            )
        } else if (v == wechatMomentsButton) {
            // 分享到微信朋友圈
            ShareUtils.shareImages(
                fragment.checkItems,
                fragment,
                rootView,
                fragment.shareText
            )
        } else if (v == saveMaterialsButton) {
            // 保存到本地
            ShareUtils.saveImages(
                fragment.checkItems,
                rootView,
                fragment.shareText,
                false,
                fragment
            )
        } else if (v == moreButton) {
            // 更多
            ShareUtils.shareImagesViaSystem(
                fragment,
                fragment.checkItems,
                fragment.shareText
            )
        }
    }

    companion object {

    }
}
