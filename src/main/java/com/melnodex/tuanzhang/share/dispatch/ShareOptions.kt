/*
 * Turns the user's checked CheckItem list into a share or save action, and builds share text,
 * titles and a click event. Each entry point first returns on null inputs or a detached context,
 * and checks the static ShareImageAdapter.selectedCount for an empty selection. findSingleVideo
 * then picks the path. A lone checked video is downloaded into the photo directory through
 * saveToAlbum and a guide dialog is shown. Images go to a WeChat session or timeline share when
 * exactly one is chosen, and otherwise to system share or a save to the album. Slow work runs in
 * GlobalScope on the IO dispatcher, and toasts and the loading view are handled on the main
 * thread.
 */
package com.melnodex.tuanzhang.share.dispatch

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.melnodex.api.DownloadCallback
import com.melnodex.api.LogHelper
import com.melnodex.tuanzhang.base.MonitorHelper
import com.melnodex.tuanzhang.base.storage.AlbumRefreshUtils
import com.melnodex.tuanzhang.base.storage.ContextUtils
import com.melnodex.tuanzhang.base.storage.ImageUtils
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.base_widget.loading.BlackLoading
import com.melnodex.tuanzhang.download.DownloadServiceHelper
import com.melnodex.tuanzhang.share.R2
import com.melnodex.tuanzhang.share.adapter.ShareImageAdapter
import com.melnodex.tuanzhang.share.bean.CheckItem
import com.melnodex.tuanzhang.share.bean.GenerateUrlResponse
import com.melnodex.tuanzhang.share.fragment.ShareFragmentV3
import com.melnodex.tuanzhang.share.manager.ShareManager
import com.melnodex.tuanzhang.share.view.ShareGuideDialog
import com.melnodex.tuanzhang.share.view.WXShareView
import com.melnodex.tuanzhang.share_api.ShareBean
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.executor.ThreadBiz
import com.valdanor.pinduoduo.executor.ThreadPoolManager
import com.valdanor.tracking.EventTracker
import xmg.mobilebase.privacy.SensitiveApiGuard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Has no instance state; every member lives in the companion object, so callers use
 * ShareOptions.method() directly.
 */
class ShareOptions {
    companion object {

        /**
         * Friends-chat entry point. It returns silently on a null fragment, list or text view, or
         * when the fragment has no context. The empty-selection test reads the adapter's static
         * counter, not dataList, so the two must agree. For a lone video the text is copied
         * without a toast; otherwise it is copied with a toast before the images are shared.
         */
        fun shareFromFragment(dataList: List<CheckItem>?, fragment: Fragment?, mCopyTextView: TextView?) {
            if (fragment == null || dataList == null || mCopyTextView == null) {
                return
            }
            val activity: Context = fragment.context ?: return
            //没有选择图片
            if (ShareImageAdapter.selectedCount == 0) {
                ToastUtil.showText(activity, activity.resources.getString(R2.string.share_no_image_selected))
                return
            }

            // Example: a checked video plus a checked image gives a count of 2, so the result is
            // null and both items' imageUrl values go down the image path.
            val item = findSingleVideo(dataList)
            if (item != null) {
                copyText(activity, mCopyTextView, false)
                shareVideoFromFragment(fragment, item, activity)
            } else {
                copyTextWithTip(activity, mCopyTextView)
                shareImagesToWechat(fragment, dataList, activity)
            }
        }

        private fun shareVideoFromFragment(
            fragment: Fragment,
            item: CheckItem,
            activity: Context
        ) {
            if (!ContextUtils.isAlive(fragment)
                && ContextUtils.isAlive(fragment.activity)
            ) {
                return
            }

            // A single-element list is passed with no callback, so saveToAlbum only refreshes the
            // album for each progress event.
            val urls = ArrayList<String>()
            urls.add(item.videoUrl)

            saveToAlbum(fragment.activity , AlbumRefreshUtils.getPhotoDir(activity) , urls)

            // The cancelable guide dialog is shown as soon as the download is requested, without
            // waiting for it to finish, and is skipped when fragmentManager is null.
            val guideDialog = ShareGuideDialog()
            val manager = fragment.fragmentManager
            if (manager != null) {
                guideDialog.isCancelable = true
                guideDialog.show(manager, "dialogFragment")
            }
        }

        private fun shareImagesToWechat(
            fragment: Fragment,
            dataList: List<CheckItem>,
            activity: Context
        ) {
            // Keeps the imageUrl of every checked item in list order, including checked videos.
            val imgs = ArrayList<String>()
            for (item in dataList) {
                if (item.isChecked) {
                    imgs.add(item.imageUrl)
                }
            }

            // The coroutine is not tied to the fragment's lifecycle. selectedCount is read again
            // inside it. A count of exactly 1 shares the first URL straight to a WeChat chat, and
            // any other count hands all URLs to system share.
            GlobalScope.launch(Dispatchers.IO) {
                if (ShareImageAdapter.selectedCount == 1) {
                    try {
                        ShareManager.shareUrlWithCallback(ShareUtils.createShareData(imgs, activity), SendMessageToWX.Req.WXSceneSession)
                    } catch (e: Throwable) {
                        Logger2.warn("ShareOptions", "shareToWechat load image fail", e)
                        // Any throwable from building the share data or sharing is logged. The
                        // failure toast is then posted on the main thread after a 1100 ms suspend,
                        // which does not block that thread.
                        withContext(Dispatchers.Main) {
                            delay(1100)
                            ToastUtil.showResWithGravity(R2.string.share_load_image_failed, Gravity.CENTER)
                        }
                    }
                } else {
                    ShareManager.systemShare(fragment, imgs)
                }
            }
        }

        /**
         * Counts every checked item, not only videos, and returns the checked video only when the
         * total is exactly 1. Examples: [video✓] gives the video; [video✓, image✓] gives null;
         * [image✓] gives null because no video was seen; two checked videos give null.
         */
        private fun findSingleVideo(dataList: List<CheckItem>): CheckItem? {
            var selectedCount = 0
            var selectedVideoObj: CheckItem? = null
            for (checkItem in dataList) {
                if (checkItem.isChecked) {
                    selectedCount++
                    if (checkItem.isVideo) {
                        selectedVideoObj = checkItem
                    }
                }
            }

            return if (selectedCount == 1) {
                selectedVideoObj
            } else {
                null
            }
        }

        /*****************    以下为ShareFragment需要使用的方法    *****************/
        /**
         * 分享到朋友圈
         */
        fun shareFromShareFragment(
            dataList: List<CheckItem>?, fragment: ShareFragmentV3?, copyLayout: View?
            , mCopyTextView: TextView?) {
            if (fragment == null || dataList == null || mCopyTextView == null) {
                return
            }
            // Moments entry point, the counterpart of shareFromFragment. copyLayout is not checked
            // here; saveImagesToDevice returns on a null copyLayout itself.
            val activity: Context = fragment.context ?: return
            //没有选择图片
            if (ShareImageAdapter.selectedCount <= 0) {
                ToastUtil.showText(activity, activity.resources.getString(R2.string.share_no_image_selected))
                return
            }

            val selectedVideoObj = findSingleVideo(dataList)

            if (selectedVideoObj != null) {
                copyText(activity, mCopyTextView, false)
                shareVideoToMoments(fragment, selectedVideoObj, activity)
            } else {
                shareImagesToMoments(copyLayout, fragment, dataList, activity, mCopyTextView)
            }
        }

        private fun shareImagesToMoments(
            copyLayout: View?,
            fragment: ShareFragmentV3?,
            dataList: List<CheckItem>,
            activity: Context,
            mCopyTextView: TextView?
        ) {
            // The branch depends on the size of this list, not on the adapter counter.
            val imgs = ArrayList<String>()
            for (item in dataList) {
                if (item.isChecked) {
                    imgs.add(item.imageUrl)
                }
            }

            // One image is shared to the WeChat timeline and the text is not copied. Any other
            // size, including zero, records a different monitor counter and goes to
            // saveImagesToDevice with the guide dialog enabled. That method shows the "no image
            // selected" toast when nothing is checked.
            if (imgs.size == 1) {
                MonitorHelper.monitorInc(100344L, 5L)
                GlobalScope.launch(Dispatchers.IO) {
                    try {
                        ShareManager.shareUrlWithCallback(ShareUtils.createShareData(imgs, activity), SendMessageToWX.Req.WXSceneTimeline)
                    } catch (e: Throwable) {
                        Logger2.warn("ShareOptions", "shareToMoments load image fail", e)
                        withContext(Dispatchers.Main) {
                            delay(1100)
                            ToastUtil.showResWithGravity(R2.string.share_load_image_failed, Gravity.CENTER)
                        }
                    }
                }
            } else {
                MonitorHelper.monitorInc(100344L, 6L)
                saveImagesToDevice(dataList, copyLayout, mCopyTextView, true, fragment)
            }
        }

        private fun shareVideoToMoments(
            fragment: ShareFragmentV3,
            item: CheckItem?,
            activity: Context
        ) {
            if (!ContextUtils.isAlive(fragment)
                && ContextUtils.isAlive(fragment.activity)
            ) {
                return
            }

            // A null item or a null videoUrl leaves the list empty. The download is still
            // requested and the guide dialog still shown.
            val urls = ArrayList<String>()
            item?.videoUrl?.let {
                urls.add(it)
            }

            saveToAlbum(fragment.activity , AlbumRefreshUtils.getPhotoDir(activity) , urls)

            val guideDialog = ShareGuideDialog()
            val manager = fragment.fragmentManager
            if (manager != null) {
                guideDialog.isCancelable = true
                guideDialog.show(manager, "dialogFragment")
            }
        }

        /**
         * 保存图片到本地相册
         */
        fun saveImagesToDevice(
            dataList: List<CheckItem>?,
            copyLayout: View?,
            mCopyTextView: TextView?,
            needShowGuideDialog: Boolean,
            fragment: ShareFragmentV3?
        ) {
            val imgs = ArrayList<String>()
            // Returns silently on any null input. The context comes from copyLayout, which must be
            // a ViewGroup, because the loading overlay is attached to it by cast below.
            if (dataList == null || copyLayout == null || mCopyTextView == null) {
                return
            }
            val activity = copyLayout.context

            for (item in dataList) {
                if (item.isChecked) {
                    imgs.add(item.imageUrl)
                }
            }
            // The selection is judged from the isChecked flags in dataList here, not from the
            // adapter counter.
            if (imgs.isEmpty()) {
                ToastUtil.showRes(R2.string.share_no_image_selected)
                return
            }


            // The storage permission is only checked, never requested. Without it, a toast is
            // shown and neither the video nor the images are saved.
            if (SensitiveApiGuard.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger2.info("ShareDialog", "save image no permission")
                ToastUtil.showRes(R2.string.share_save_no_permission)
                return
            }

            // Every branch below must hide this overlay. The video path relies on its download
            // callbacks, and the image path hides it on both success and failure.
            val blackLoading = BlackLoading()
            blackLoading.init(copyLayout as ViewGroup, null)
            blackLoading.showLoading()

            val selectedVideo = findSingleVideo(dataList)
            if (selectedVideo != null) {
                // In the video branch the text is not copied, and the guide dialog is not shown
                // whatever needShowGuideDialog says.
                val act = fragment?.activity
                val urls = ArrayList<String>()
                selectedVideo.videoUrl?.let {
                    urls.add(it)
                }
                // For a single selected video, the loading view is hidden and the success toast
                // shown from onProgress. If no progress arrived, onCompleted hides the loading view
                // and shows the failure toast.
                saveToAlbum(act , AlbumRefreshUtils.getPhotoDir(activity) , urls , object : DownloadCallback {
                    // The flag only affects onCompleted. Each onProgress call that passes the
                    // liveness check hides the view and shows the success toast again.
                    private var progressed = false

                    override fun onProgress(
                        stage: String?,
                        phtype: String?,
                        localPath: String?,
                        progress: Int,
                        status: Int
                    ) {
                        // saveToAlbum's wrapper already drops progress events once act is not
                        // alive, so this repeats that check before the flag is set.
                        if (!ContextUtils.isAlive(act)) {
                            return
                        }
                        progressed = true
                        blackLoading.hideLoading()
                        ToastUtil.showResWithGravity(R2.string.share_save_success, Gravity.CENTER)
                    }

                    override fun onCompleted(
                        status: String?,
                        localFiles: MutableList<String>?,
                        errorCode: MutableList<String>?
                    ) {
                        // saveToAlbum forwards onCompleted without any liveness check, so this can
                        // run after the activity is gone.
                        if (!progressed) {
                            blackLoading.hideLoading()
                            ToastUtil.showResWithGravity(R2.string.share_save_failed, Gravity.CENTER)
                        }
                    }

                    override fun onShareClick() {
                    }
                })
            } else {
                // ImageUtils.saveImagesToAlbum runs on the IO thread and returns a Boolean. Both
                // outcomes hide the overlay and copy the text with its toast on the main thread.
                // Only success may show the guide dialog. The result toast is posted 1100 ms later
                // on the main handler, so it follows the "text copied" toast.
                GlobalScope.launch(Dispatchers.IO) {
                    val isSuccess = ImageUtils.saveImagesToAlbum(activity, imgs)
                    Logger2.info("ShareDialog", "finish save $isSuccess")

                    if (isSuccess) {
                        withContext(Dispatchers.Main) {
                            blackLoading.hideLoading()
                            copyTextWithTip(activity, mCopyTextView)
                            if (needShowGuideDialog) {
                                showGuideDialog(fragment)
                            }
                            ThreadPoolManager.getInstance().postMainHandlerTaskDelayed(ThreadBiz.HX, "ShareOptions#shareVideoToMoments1", {
                                ToastUtil.showResWithGravity(R2.string.share_save_success, Gravity.CENTER)
                            }, 1100)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            blackLoading.hideLoading()
                            copyTextWithTip(activity, mCopyTextView)
                            ThreadPoolManager.getInstance().postMainHandlerTaskDelayed(ThreadBiz.HX, "ShareOptions#shareVideoToMoments2", {
                                ToastUtil.showResWithGravity(R2.string.share_save_failed, Gravity.CENTER)
                            }, 1100)
                        }
                    }
                }
            }
        }

        /**
         * Wraps the optional callback. Progress is forwarded to the caller only while act is
         * alive, and then the downloaded localPath is written to the album database. onCompleted
         * is always forwarded, and onShareClick never is. With the default null callback, only the
         * album refresh happens.
         */
        private fun saveToAlbum(act: FragmentActivity?, savePath: String, list: List<String>, callback: DownloadCallback? = null) {
            DownloadServiceHelper.downloadMedia(savePath, list, object : DownloadCallback {
                override fun onProgress(
                        stage: String?,
                        phtype: String?,
                        localPath: String?,
                        progress: Int,
                        status: Int
                ) {

                    if (!ContextUtils.isAlive(act)) {
                        return
                    }
                    callback?.onProgress(stage, phtype, localPath, progress, status)
                    AlbumRefreshUtils.refreshVideoWithInsertDB(act, localPath)
                }

                override fun onShareClick() {
                }

                override fun onCompleted(
                        status: String?,
                        localFiles: MutableList<String>?,
                        errorCode: MutableList<String>?
                ) {
                    callback?.onCompleted(status, localFiles, errorCode)
                }
            })
        }

        /**
         * Plain system share of every checked image, with no single-video or single-image WeChat
         * path. A null dataList is checked after the selection test, so a null list with a
         * positive count returns without a toast.
         */
        fun shareImagesFromFragment(
            fragment: Fragment?,
            dataList: List<CheckItem>?,
            mCopyTextView: TextView?
        ) {
            if (fragment == null || mCopyTextView == null) {
                return
            }
            val activity: Context = fragment.context ?: return
            //没有选择图片
            if (ShareImageAdapter.selectedCount <= 0) {
                ToastUtil.showText(activity, activity.resources.getString(R2.string.share_no_image_selected))
                return
            }
            if (dataList == null) {
                return
            }

            copyTextWithTip(activity, mCopyTextView)

            val imgs = ArrayList<String>()
            for (item in dataList) {
                if (item.isChecked) {
                    imgs.add(item.imageUrl)
                }
            }
            ShareManager.systemShare(fragment, imgs)
        }


        /*****************    以下为公共方法    *****************/
        fun copyText(activity: Context?, mCopyTextView: TextView?, tip: Boolean) {
            // Returns when the context is not alive or the view is null. The toast depends only on
            // tip, and the copy only on non-empty text. For example, tip=true with empty text
            // shows the "copied" toast but leaves the clipboard unchanged.
            if (!ContextUtils.isAlive(activity)) {
                return
            }

            if (mCopyTextView == null) {
                return
            }

            if (tip) {
                ToastUtil.showResWithGravity(R2.string.share_text_copied, Gravity.CENTER)
            }
            if (TextUtils.isEmpty(mCopyTextView.text)) {
                return
            }
            ShareTools.copyTextToClipboard(activity, mCopyTextView.text.toString())
        }

        /**
         * Shorthand for copyText with the toast enabled. Most share and save paths here use it.
         */
        fun copyTextWithTip(activity: Context?, mCopyTextView: TextView?) {
            copyText(activity, mCopyTextView, true)
        }

        /**
         * 保存完图片之后要弹出引导弹窗
         */
        private fun showGuideDialog(fragment: Fragment?) {
            // Unlike the video-path dialogs, this guide dialog cannot be cancelled. It is skipped
            // once the manager's state is saved, because DialogFragment.show throws after
            // onSaveInstanceState. Any exception is reported with a message that carries the
            // manager's isDestroyed and isStateSaved values.
            if (!ContextUtils.isAlive(fragment)) {
                return
            }

            if (fragment == null) {
                return
            }

            val manager = fragment.fragmentManager
            if (manager != null) {
                val tag = "isDestroyed :" + manager.isDestroyed +
                        " isStateSaved : " + manager.isStateSaved
                Logger2.info("ShareOptions", tag)
                val guideDialog = ShareGuideDialog()
                guideDialog.isCancelable = false
                try {
                    if (!manager.isStateSaved) {
                        guideDialog.show(manager, "dialogFragment")
                    }
                } catch (e: Exception) {
                    LogHelper.reportException(Exception(tag, e))
                }
            }
        }

        /**
         * 作用：生成分享的文案内容
         */
        @JvmOverloads
        fun generateShareText(urlResponse: GenerateUrlResponse.ResultBean?, goodsGroupName: String? = null, view: WXShareView?): String? {

            // Returns null when goodsDetail or view is missing. Otherwise it fills the
            // share_friends_text_content template with six values: the display name, a price tag,
            // the original price, a threshold tag, the discount price and the short URL. Through
            // @JvmOverloads, Java callers also get an overload without goodsGroupName.
            Logger2.info("WXShareView", "displayImage, mUrlResponse = %s", urlResponse)
            if (urlResponse?.goodsDetail == null || view == null)  {
                return null
            }
            val bean = urlResponse?.goodsDetail
            val name =  bean?.goodsName
            // goodsGroupName wins only when it is non-empty. Both null and "" fall back to the
            // goods name.
            val goodsDetailName       =  if (goodsGroupName != null && !goodsGroupName.isEmpty()) {
                goodsGroupName
            } else {
                name
            }
            //[1]享有额外券类型
            if (bean == null) {
                Logger2.error("ShareOptions", "generateText error, property data loss")
                return null
            }
            // isHasCoupon chooses both label resources and the price source: minGroupPrice with a
            // coupon, minNormalPrice without one.
            val discountTag = if (bean.isHasCoupon)
                view.resources.getString(R2.string.share_friends_group_price)
            else
                view.resources.getString(R2.string.share_friends_market_price)

            //[2]原价、拼团价格或券后价
            val originalPrice = bean.isHasCoupon.let { if (it) bean!!.minGroupPrice else bean!!.minNormalPrice }
            val originalThresholdTag = if (bean.isHasCoupon)
                view.resources.getString(R2.string.share_friends_coupon_price)
            else
                view.resources.getString(R2.string.share_friends_buying_price)

            //[3]券后或拼后价
            val discountPrice = bean.minGroupPrice - bean.couponDiscount
            // discountPrice is always minGroupPrice minus couponDiscount, whatever the coupon
            // flag. For example, 1990 and 300 give 1690, and both prices go through
            // ShareTools.formatFenToYuan before formatting.
            return String.format(view.resources.getString(R2.string.share_friends_text_content),
                    goodsDetailName, discountTag, originalPrice.let(ShareTools::formatFenToYuan)
                    , originalThresholdTag, discountPrice.let(ShareTools::formatFenToYuan), urlResponse?.shortUrl)
        }

        /**
         * 作用：根据模板生成微信分享的标题信息
         *
         * @return 生成的标题信息
         */
        fun getShareTitle(goodsDetailBean: GenerateUrlResponse.ResultBean.GoodsDetailBean, mode: Int, view: WXShareView?): String {
            // Returns "" when the view or its resources are missing. Mode 0 and mode 1 pick title
            // templates, and any other mode logs an error and returns "".
            if (view == null || view.resources == null) {
                return ""
            }
            var res = ""
            val couponDiscount = goodsDetailBean.couponDiscount
            when (mode) {
                0 -> {
                    val couponStr: String
                    val previewStr: String
                    // Mode 0 with a positive discount, for example minGroupPrice 1990 and
                    // couponDiscount 300: the coupon part shows 300 formatted, and the preview
                    // part shows 1690 formatted plus the goods name. The two parts are then joined
                    // by the share_title template.
                    if (couponDiscount > 0) {
                        val str = view.resources.getString(R2.string.share_no_limit_coupon)
                        couponStr = String.format(str, couponDiscount.let(ShareTools::formatFenToYuan))
                        val str2before = view.resources.getString(R2.string.share_join_group_buy)
                        previewStr = String.format(str2before, (goodsDetailBean.minGroupPrice - couponDiscount).let(ShareTools::formatFenToYuan), goodsDetailBean.goodsName)
                    } else {
                        // With couponDiscount of 0, the subtraction leaves minGroupPrice, so the
                        // "only sell" string carries the group price.
                        val str = view.resources.getString(R2.string.share_only_sell)
                        couponStr = String.format(str, (goodsDetailBean.minGroupPrice - couponDiscount).let(ShareTools::formatFenToYuan))
                        val str2before = view.resources.getString(R2.string.share_preferential_good)
                        previewStr = String.format(str2before, goodsDetailBean.goodsName)
                    }
                    val str2 = view.resources.getString(R2.string.share_title)
                    res = String.format(str2, couponStr, previewStr)
                }
                1 -> {
                    // Mode 1 builds its prefix from the coupon prefix plus the formatted discount
                    // when the discount is positive, and otherwise uses a single fixed prefix. The
                    // template then receives that prefix, the post-coupon price and the goods
                    // name.
                    val twiname = if (couponDiscount > 0) {
                        val str1 = view.resources.getString(R2.string.share_coupon_prefix)
                        var cDiscount = view.resources.getString(R2.string.share_coupon_discount_prefix)
                        cDiscount = String.format(cDiscount, couponDiscount.let(ShareTools::formatFenToYuan))
                        str1 + cDiscount
                    } else {
                        view.resources.getString(R2.string.share_only_one_prefix)
                    }
                    val twistr = view.resources.getString(R2.string.share_coupon_title)
                    res = String.format(twistr, twiname, (goodsDetailBean.minGroupPrice - couponDiscount).let(ShareTools::formatFenToYuan), goodsDetailBean.goodsName)
                }
                else -> {
                    Logger2.error("WXShareView", "[*]Error: illegal mode come up! GetShareTitle invoked. Current mode: %d", mode)
                    res = ""
                }
            }
            return res
        }


        fun reportShareClick(channel: String, isVideo: Boolean, goodsId: Long) {
            // Emits a click event with fixed page identifiers. The picture count is read from the
            // adapter's static counter at call time, media_type is "1" for video and "0"
            // otherwise, and goodsId is sent as a string.
            EventTracker.create()
                    .withOp("click").withPageSn("12257").withPageSection("3517204").withPageElSn("3520300")
                    .put("share_type", "material")
                    .put("selected_picture_count", ShareImageAdapter.selectedCount.toString())
                    .put("share_channel", channel)
                .put("media_type" , if (isVideo) "1" else "0")
                    .put("goods_id", goodsId.toString()).track()
        }
    }
}
