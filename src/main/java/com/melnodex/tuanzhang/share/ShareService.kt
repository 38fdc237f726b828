/*
 * Implements IShareService by forwarding each share call to ShareManager, and supplies the share
 * fragment, the dialog and the fade animation resources. Overloads without a callback pass null to
 * ShareManager. Overloads that take a ShareResultCallback wrap it with toWechatCallback, so WeChat
 * responses arrive through the caller's onResp.
 */
package com.melnodex.tuanzhang.share

import android.content.Context
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.melnodex.tuanzhang.base.wechat.WeChatOpenApiClient
import com.melnodex.tuanzhang.share.dispatch.ShareUtils
import com.melnodex.tuanzhang.share.fragment.ShareFragmentV4
import com.melnodex.tuanzhang.share.manager.ShareManager
import com.melnodex.tuanzhang.share.view.ShareDialog
import com.melnodex.tuanzhang.share_api.IShareService
import com.melnodex.tuanzhang.share_api.ShareBean
import com.melnodex.tuanzhang.share_api.ShareResultCallback
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.valdanor.pinduoduo.appcontext.AppContext

class ShareService : IShareService() {
    override fun getFadeInAnim(): Int = R.anim.fade_in

    override fun getFadeOutAnim(): Int = R.anim.fade_out

    override fun shareImageWithShareBean(imgUrls: List<String>, context: Context, type: Int) {
        // The context parameter goes unused; the bean is built from the application context
        // instead.
        val bean = ShareUtils.createShareData(imgUrls, AppContext.getApplication())
        // This is the only call here that uses the two-argument shareUrlWithCallback, with no
        // callback argument at all.
        ShareManager.shareUrlWithCallback(bean, type)
    }

    override fun getShareFragment(): Fragment = ShareFragmentV4()

    override fun getShareDialog(fragment: Fragment): DialogFragment = ShareDialog(fragment)

    override fun shareMiniProgram(shareBean: ShareBean) {
        // Passing null means the caller gets no result callback for mini-program shares.
        ShareManager.shareMiniProgram(shareBean, null)
    }

    override fun shareUrlCoroutine(shareBean: ShareBean, type: Int) {
        ShareManager.shareUrlWithCallback(shareBean, type, null)
    }

    override fun shareUrlCoroutine(
        shareBean: ShareBean,
        type: Int,
        callback: ShareResultCallback<BaseResp>
    ) {
        ShareManager.shareUrlWithCallback(shareBean, type, callback.toWechatCallback())
    }

    override fun shareImageCoroutine(shareBean: ShareBean, type: Int) {
        ShareManager.shareImage(shareBean, type, null)
    }

    override fun shareImageCoroutine(
        shareBean: ShareBean,
        type: Int,
        callback: ShareResultCallback<BaseResp>
    ) {
        ShareManager.shareImage(shareBean, type, callback.toWechatCallback())
    }

    override fun shareText(
        bean: ShareBean,
        type: Int,
        callback: ShareResultCallback<BaseResp>
    ) {
        ShareManager.shareText(bean, type, callback.toWechatCallback())
    }

    /**
     * The list of strings is handed to ShareManager unchanged, together with the fragment.
     */
    override fun systemShare(fragment: Fragment, stringList: MutableList<String>) {
        ShareManager.systemShare(fragment, stringList)
    }

    companion object {
        private const val TAG = "ShareService"
    }
}

/**
 * 将分享模块的回调转换为 [WeChatOpenApiClient.ResponseCallback]。
 */
private fun ShareResultCallback<BaseResp>.toWechatCallback(): WeChatOpenApiClient.ResponseCallback<BaseResp> {
    // A fresh adapter is made on each call and forwards every response, null included, straight to
    // the wrapped callback.
    return object : WeChatOpenApiClient.ResponseCallback<BaseResp> {
        override fun onResp(resp: BaseResp?) {
            this@toWechatCallback.onResp(resp)
        }
    }
}
