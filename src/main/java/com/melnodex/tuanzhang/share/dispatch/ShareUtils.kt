/*
 * Turns a list of checkable image and video items into share actions: a WeChat chat or Moments
 * post, the system share sheet, or a save to the album followed by a guide dialog. Every public
 * entry point first returns on a missing fragment, list or context and shows a toast when nothing
 * is checked. It then uses getSingleVideoItem to send a lone checked video to the download path
 * and every other selection to the image paths. Image sharing blocks on Glide inside an IO
 * coroutine (buildShareInfo) before handing the bitmap to ShareManager. Saving may first request
 * storage permission, and the remaining methods build share text and titles from goods prices.
 */
package com.melnodex.tuanzhang.share.dispatch

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.melnodex.api.DownloadCallback
import com.melnodex.api.LogHelper
import com.melnodex.tuanzhang.base.MonitorHelper
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base.permission.OnRequestPermissionResultCallback
import com.melnodex.tuanzhang.base.permission.RuntimePermissionHelper
import com.melnodex.tuanzhang.base.storage.AlbumRefreshUtils
import com.melnodex.tuanzhang.base.storage.ContextUtils
import com.melnodex.tuanzhang.base.storage.ImageUtils
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.base_widget.loading.BlackLoading
import com.melnodex.tuanzhang.download.DownloadServiceHelper
import com.melnodex.tuanzhang.share.R
import com.melnodex.tuanzhang.share.bean.CheckItem
import com.melnodex.tuanzhang.share.bean.GenerateUrlResponse
import com.melnodex.tuanzhang.share.manager.ShareManager
import com.melnodex.tuanzhang.share.view.ShareGuideDialog
import com.melnodex.tuanzhang.share_api.ShareBean
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.executor.ThreadBiz
import com.valdanor.pinduoduo.executor.ThreadPoolManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xmg.mobilebase.privacy.SensitiveApiGuard
import java.util.concurrent.ExecutionException

/**
 * Holds no state of its own. Work is launched on GlobalScope coroutines or download callbacks, so
 * none of it is cancelled when the calling fragment goes away.
 */
object ShareUtils {

    private const val TAG = "ShareUtils"

    /**
     * 分享图片列表
     *
     * @param itemList
     */
    fun shareImagesFromFragment(
        itemList: List<CheckItem>?,
        fragment: Fragment?,
        text: String?
    ) {
        // A null fragment, list or context returns silently, with no toast.
        fragment ?: return
        itemList ?: return
        val context = fragment.context ?: return
        val checkCount = itemList.count {
            it.isChecked
        }
        if (checkCount == 0) {
            ToastUtil.showText(
                context,
                context.resources.getString(R.string.share_no_item_selected)
            )
            return
        }
        // A single checked video copies the text without a toast and goes to the save-and-guide
        // path. Any other selection (one image, several items, or a video mixed with images)
        // copies the text with a toast and goes to the WeChat chat or system share path.
        val onlySeVideo = getSingleVideoItem(itemList)
        if (onlySeVideo != null) {
            copyTextWithToast(context, text, false)
            shareVideo(fragment, onlySeVideo, context)
        } else {
            copyText(context, text)
            shareImgToWechatFriends(fragment, itemList, context)
        }
    }



    /**
     * 分享图片列表
     *
     * @param itemList
     */
    fun shareImagesViaSystem(
        fragment: Fragment?,
        itemList: List<CheckItem>?,
        shareText: String?
    ) {
        fragment ?: return
        val context = fragment.context ?: return
        // Unlike the other entry points, a null list counts as zero checked items, so it shows the
        // empty-selection toast instead of returning silently.
        val count = (if (itemList != null) itemList.count { it.isChecked } else 0)
        if (count <= 0) {
            ToastUtil.showText(
                context,
                context.resources.getString(R.string.share_no_item_selected))
            return
        }
        // After the count check this cannot return; it only narrows itemList to non-null for the
        // loop.
        itemList ?: return
        copyText(context, shareText)
        // Collects imageUrl of every checked item in list order. Checked videos also contribute
        // their imageUrl, since there is no single-video routing here.
        val urlList = ArrayList<String>()
        for (item in itemList) {
            if (item.isChecked) {
                urlList.add(item.imageUrl)
            }
        }
        ShareManager.systemShare(fragment, urlList)
    }

    /**
     * 分享选中的图片或视频
     *
     * @param itemList
     */
    fun shareImages(
        itemList: List<CheckItem>?,
        fragment: BaseFragment?,
        v: View?,
        shareText: String?) {
        // Needs a BaseFragment and a View because a multi-item selection ends in saveImages, which
        // uses the view for the permission check and the loading overlay.
        fragment ?: return
        itemList ?: return
        val context = fragment.context ?: return
        val count = itemList.count {it.isChecked}
        if (count <= 0) {
            ToastUtil.showText(
                context,
                context.resources.getString(R.string.share_no_item_selected)
            )
            return
        }
        // A lone checked video is copied without a toast and saved with the guide dialog;
        // everything else is routed by dispatchShare.
        val onlyOneVideo = getSingleVideoItem(itemList)
        if (onlyOneVideo != null) {
            copyTextWithToast(context, shareText, false)
            shareVideoFromFragment(fragment, onlyOneVideo, context)
        } else {
            dispatchShare(v, fragment, itemList, context, shareText)
        }
    }

    /**
     * Callers pass this only after confirming at least one checked item. Exactly one checked URL
     * is posted to Moments and two or more are saved to the album with the guide dialog. Each
     * branch increments a different MonitorHelper counter.
     */
    private fun dispatchShare(
        view: View?,
        fragment: BaseFragment?,
        selectedCheckItem: List<CheckItem>,
        context: Context,
        shareText: String?
    ) {
        val urlList = ArrayList<String>()
        for (item in selectedCheckItem) {
            if (item.isChecked) {
                urlList.add(item.imageUrl)
            }
        }
        // One checked image gives urlList size 1 and goes to Moments. Three checked items give
        // size 3 and go to saveImages with showGuideDialog set to true.
        if (urlList.size == 1) {
            MonitorHelper.monitorInc(
                100344L,
                5L
            )
            shareToMoments(urlList, context)
        } else {
            MonitorHelper.monitorInc(
                100344L,
                6L
            )
            saveImages(selectedCheckItem, view, shareText, true, fragment)
        }
    }

    /**
     * 分享图片列表到微信
     *
     * @param fragment
     * @param itemList
     * @param context
     */
    private fun shareImgToWechatFriends(
        fragment: Fragment?,
        itemList: List<CheckItem>,
        context: Context
    ) {
        val urlList = ArrayList<String>()
        itemList.forEach {
            if (it.isChecked){
                urlList.add(it.imageUrl)
            }
        }
        // Runs on IO because buildShareInfo blocks on Glide's future. GlobalScope keeps the
        // coroutine running after the fragment is gone.
        GlobalScope.launch(Dispatchers.IO) {
            // Exactly one checked item is shared to a WeChat chat with the bitmap of its first URL.
            // Any other count goes to the system share sheet.
            when (itemList.count { it.isChecked }) {
                1 ->
                    try {
                        ShareManager.shareUrlWithCallback(
                            buildShareInfo(urlList, context),
                            SendMessageToWX.Req.WXSceneSession)
                    } catch (e: Throwable) {
                        // Catches Throwable, so a failed or interrupted image load is logged
                        // instead of crashing the coroutine. The failure toast is shown on Main
                        // after a 1100 ms delay.
                        Logger2.warn(TAG, "shareToWechat load image fail", e)
                        withContext(Dispatchers.Main) {
                            delay(1100L)
                            ToastUtil.showResWithGravity(R.string.share_load_image_failed,
                                Gravity.CENTER)
                        }
                    }
                else -> {
                    // Uses the fragment captured at call time; a null fragment skips the share
                    // with no feedback.
                    fragment?.let { ShareManager.systemShare(it, urlList) }
                }
            }
        }
    }

    /**
     *  分享到朋友圈
     * @param shareImageList
     */
    private fun shareToMoments(shareImageList: ArrayList<String>, context: Context) {
        // Uses the same load-then-share pattern as the WeChat chat path but targets the Timeline
        // scene. Only the first URL's bitmap is sent.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                ShareManager.shareUrlWithCallback(
                    buildShareInfo(
                        shareImageList,
                        context
                    ),
                    SendMessageToWX.Req.WXSceneTimeline)
            } catch (e: Throwable) {
                Logger2.warn(TAG, "shareToMoments load image fail", e)
                withContext(Dispatchers.Main) {
                    delay(1100L)
                    ToastUtil.showResWithGravity(R.string.share_load_image_failed,
                        Gravity.CENTER)
                }
            }
        }
    }


    /**
     * 保存图片
     * @param selectCheckItems
     * @param v
     */
    fun saveImages(
        selectCheckItems: List<CheckItem>?,
        v: View?,
        text: String?,
        showGuideDialog: Boolean,
        fragment: BaseFragment?
    ) {
        // The view is required: its context drives the permission check, and it later hosts the
        // loading overlay.
        if (v == null) return
        if (SensitiveApiGuard.checkSelfPermission(
                v.context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            saveImgToDevice(selectCheckItems, v,
                text, showGuideDialog, fragment)
        } else {
            Logger2.info("ShareDialog", "save image no permission, start ask per")
            // The request runs on a Main coroutine. Only a grant re-enters saveImgToDevice with
            // the same arguments. Both denial branches show the same toast and differ only in
            // their log line.
            GlobalScope.launch(Dispatchers.Main) {
                val helper =
                    RuntimePermissionHelper(
                        fragment)
                helper
                    .setRequestCode(1000)
                    .setCallback(object :
                        OnRequestPermissionResultCallback {
                        override fun onRequestPermissionResult(requestCode: Int, granted: Boolean, shouldShowRequestPermissionRationale: Boolean) {
                            if (granted) {
                                Logger2.info(TAG, "permission.granted")
                                saveImgToDevice(
                                    selectCheckItems,
                                    v,
                                    text,
                                    showGuideDialog,
                                    fragment
                                )
                            } else if (shouldShowRequestPermissionRationale) {
                                Logger2.info(
                                    TAG,
                                    "permission.shouldShowRequestPermissionRationale"
                                )
                                ToastUtil.showRes(R.string.share_permission_denied)
                            } else {
                                Logger2.info(TAG, "permission.not granted")
                                ToastUtil.showRes(R.string.share_permission_denied)
                            }
                        }
                    })
                    .requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    private fun saveImgToDevice(
        selectCheckItems: List<CheckItem>?,
        v: View?,
        text: String?,
        showGuideDialog: Boolean,
        fragment: BaseFragment?
    ) {
        // A null list or view returns silently.
        if (selectCheckItems == null || v == null) return
        val contextNow = v.context
        val selectImageUrl = ArrayList<String>()

        selectCheckItems.forEach {
            if (it.isChecked) selectImageUrl.add(it.imageUrl)
        }
        // Checks the selection again because saveImages is public and may be reached with nothing
        // checked.
        if (selectImageUrl.isEmpty()) {
            ToastUtil.showRes(R.string.share_no_item_selected)
            return
        }
        val loading = BlackLoading()
        // The view must be a ViewGroup for the loader to attach to; any other View fails this
        // cast.
        loading.init(v as ViewGroup, null)
        loading.showLoading()


        // A lone checked video is downloaded through DownloadServiceHelper instead of being saved
        // as an image. This path neither copies the text nor shows the guide dialog.
        val onlyVideoItem = getSingleVideoItem(selectCheckItems)
        if (onlyVideoItem != null) {
            // 选中的只有一个视频，走下载视频逻辑
            val act = fragment?.activity
            val videoUrlList = ArrayList<String>()
            val videoUrl = onlyVideoItem.videoUrl
            // A null videoUrl leaves the list empty, and the download is still requested with it.
            if (videoUrl != null) {
                videoUrlList.add(videoUrl)
            }
            saveToAlbum(act, AlbumRefreshUtils.getPhotoDir(contextNow), videoUrlList, object : DownloadCallback {
                override fun onProgress(
                    taskId: String,
                    fileUrl: String,
                    destinationPath: String,
                    progress: Int,
                    status: Int
                ) {
                    // Each progress report hides the loader and shows the saved toast, but only
                    // while the activity is alive.
                    if (!ContextUtils.isContextAlive(act)) {
                        return
                    }
                    loading.hideLoading()
                    ToastUtil.showResWithGravity(R.string.share_saved_to_album, Gravity.CENTER)
                }

                override fun onCompleted(
                    groupId: String,
                    succeedImages: List<String>,
                    faileImages: List<String>
                ) {
                }

                override fun onShareClick() {
                }
            })
        } else {
            // Saves all selected image URLs on IO. Then on Main it hides the loader and copies the
            // text whatever the result. The guide dialog appears only on success and only when
            // showGuideDialog is set.
            GlobalScope.launch(Dispatchers.IO) {
                val saveResult = ImageUtils.saveImagesToAlbum(
                    contextNow,
                    selectImageUrl
                )
                Logger2.info("ShareDialog", "finish save $saveResult")
                if (saveResult) {
                    withContext(Dispatchers.Main) {
                        loading.hideLoading()
                        copyText(contextNow, text)
                        if (showGuideDialog) ShareUtils.showGuideDialog(fragment)
                        // Posted 1100 ms later on the main handler, so it follows the text-copied
                        // toast that copyText has just shown.
                        ThreadPoolManager.getInstance().postMainHandlerTaskDelayed(
                            ThreadBiz.HX,
                            "ShareUtils#saveImgToDevice1",
                            Runnable { ToastUtil.showResWithGravity(R.string.share_saved_to_album, Gravity.CENTER) }, 1100L
                        )
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        loading.hideLoading()
                        copyText(contextNow, text)
                        ThreadPoolManager.getInstance().postMainHandlerTaskDelayed(
                            ThreadBiz.HX,
                            "ShareUtils#saveImgToDevice2",
                            Runnable { ToastUtil.showResWithGravity(R.string.share_save_failed, Gravity.CENTER) }, 1100L
                        )
                    }
                }
            }
        }
    }

    private fun showGuideDialog(fragment: Fragment?) {
        // Requires a live fragment that has a fragmentManager. The dialog cannot be cancelled, and
        // it is skipped once the manager has saved its state, because a DialogFragment shown after
        // that point throws.
        if (!ContextUtils.isFragmentAlive(fragment)) return
        if (fragment == null) return
        val manager = fragment.fragmentManager
        if (manager != null) {
            // The manager's state flags are logged here and also wrapped into any exception
            // reported from show.
            val msg = "isDestroyed :" + manager.isDestroyed + " isStateSaved : " + manager.isStateSaved
            Logger2.info(TAG, msg)
            val dialogFragment =
                ShareGuideDialog()
            dialogFragment.setCancelable(false)
            try {
                if (!manager.isStateSaved) {
                    dialogFragment.show(manager, "dialogFragment")
                }
            } catch (e: Exception) {
                LogHelper.reportException(
                    java.lang.Exception(msg, e)
                )
            }
        }
    }

    /**
     * 保存到相册
     * @param act
     * @param saveDir
     * @param url
     */
    private fun saveToAlbum(
        act: FragmentActivity?,
        saveDir: String,
        url: List<String>,
        callback: DownloadCallback? = null
    ) {
        // Wraps the caller's callback. Progress is forwarded only while the activity is alive, and
        // the downloaded file is then registered with the album through refreshVideoWithInsertDB.
        // Completion is always forwarded, and onShareClick is dropped.
        DownloadServiceHelper.downloadMedia(
            saveDir,
            url,
            object : DownloadCallback {
                override fun onShareClick() {
                }

                override fun onProgress(
                    taskId: String,
                    fileUrl: String,
                    destinationPath: String,
                    progress: Int,
                    status: Int
                ) {
                    if (!ContextUtils.isContextAlive(act)) {
                        // 如果页面被销毁，直接不走后续流程
                        return
                    }
                    // The caller is notified before the album refresh runs for the same
                    // destinationPath.
                    callback?.onProgress(taskId, fileUrl, destinationPath, progress, status)
                    AlbumRefreshUtils.refreshVideoWithInsertDB(act, destinationPath)
                }

                override fun onCompleted(
                    groupId: String,
                    succeedImages: List<String>,
                    faileImages: List<String>
                ) {
                    callback?.onCompleted(groupId, succeedImages, faileImages)
                }
            })
    }

    /**
     * 分享一个视频
     * @param fragment
     * @param item
     * @param context
     */
    private fun shareVideo(
        fragment: Fragment,
        item: CheckItem,
        context: Context
    ) {
        // Starts the download and immediately shows a cancelable guide dialog without waiting for
        // the download. Nothing happens if the fragment or its activity is not alive.
        if (ContextUtils.isFragmentAlive(fragment) && ContextUtils.isContextAlive(fragment.activity)) {
            val urlList = ArrayList<String>()
            urlList.add(item.videoUrl)
            saveToAlbum(fragment.activity, AlbumRefreshUtils.getPhotoDir(context), urlList)
            val dialogFragment =
                ShareGuideDialog()
            val manager =
                fragment.fragmentManager
            if (manager != null) {
                dialogFragment.setCancelable(true)
                dialogFragment.show(manager, "dialogFragment")
            }
        }
    }

    /**
     *  分享视频
     * @param fragment
     * @param onlyVideoItem
     * @param context
     */
    private fun shareVideoFromFragment(fragment: BaseFragment,
                                       onlyVideoItem: CheckItem?,
                                       context: Context) {
        // Follows the same flow as shareVideo, except that a null item or a null videoUrl leaves
        // the download list empty.
        if (ContextUtils.isFragmentAlive(fragment) && ContextUtils.isContextAlive(fragment.activity)) {
            val urlList = ArrayList<String>()
            if (onlyVideoItem != null) {
                val videoUrl = onlyVideoItem.videoUrl
                if (videoUrl != null) {
                    urlList.add(videoUrl)
                }
            }
            saveToAlbum(fragment.activity, AlbumRefreshUtils.getPhotoDir(context), urlList)
            val dialogFragment =
                ShareGuideDialog()
            val manager = fragment.fragmentManager
            if (manager != null) {
                dialogFragment.setCancelable(true)
                dialogFragment.show(manager, "dialogFragment")
            }
        }
    }

    /**
     * Blocks the calling thread until Glide delivers the first image's bitmap. Glide rejects this
     * blocking get on the main thread, so callers run it on Dispatchers.IO. A dead context yields
     * a ShareBean whose image is null.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun buildShareInfo(images: List<String>, context: Context): ShareBean {
        val shareBean = ShareBean()
        var bitmap: Bitmap? = null
        if (ShareTools.isContextAlive(context)) {
            // Requires a non-empty list. A failed load surfaces from get() as the declared
            // ExecutionException.
            bitmap = Glide.with(context).asBitmap().load(images[0]).submit().get()
        }
        shareBean.setImage(bitmap)
        return shareBean
    }



    fun copyTextWithToast(
        context: Context,
        text: String?,
        showToast: Boolean
    ) {
        // A dead context returns before any toast or copy. Null or empty text is never written to
        // the clipboard.
        if (!ContextUtils.isContextAlive(context)) return
        if (showToast) {
            ToastUtil.showResWithGravity(R.string.share_text_copied, Gravity.CENTER)
        }
        if (!TextUtils.isEmpty(text)) {
            ShareTools.copyTextToClipboard(
                context,
                text.toString()
            )
        }
    }

    /**
     * 复制文案到剪贴板
     *
     * @param context
     * @param text
     */
    fun copyText(context: Context, text: String?) {
        // The image paths use this form, so the copied toast is shown. The single-video paths call
        // copyTextWithToast with false instead.
        copyTextWithToast(context, text, true)
    }

    /**
     * 拼装分享文本
     * */
    fun generateShareText(data: GenerateUrlResponse.ResultBean?,
                          shareTitle: String?,
                          resources: Resources) : String? {
        Logger2.info(TAG, "displayImage, mUrlResponse = %s", data)
        // Returns null when data or its goodsDetail is missing.
        if (data?.goodsDetail == null) return null
        val detailBean = data.goodsDetail
        val name: String? = detailBean?.goodsName
        var finalTitle = shareTitle
        // A null or empty shareTitle falls back to the goods name.
        finalTitle = if (shareTitle == null || shareTitle.isEmpty()) {
            name
        } else {
            shareTitle
        }
        // A missing coupon flag means the price fields cannot be chosen, so the method logs an
        // error and returns null.
        if (detailBean?.isHasCoupon == null) {
            Logger2.error(TAG, "generateText error, property data loss")
            return null
        }
        // With a coupon, the first label is the coupon-price one and the first price is
        // minGroupPrice. Without a coupon, the market-price label is paired with minNormalPrice.
        val finalTitleTips: String =
            resources.getString(
                if (detailBean.isHasCoupon) R.string.share_friends_coupon_price
                else R.string.share_friends_market_price
            )
        val normalPrice =
            ShareTools.formatFenToYuan(
                if (detailBean.isHasCoupon) detailBean.minGroupPrice else detailBean.minNormalPrice)

        val finalPriceTips: String =
            resources.getString(
                if (detailBean.isHasCoupon) R.string.share_friends_coupon_buying_price
                else R.string.share_friends_buying_price
            )

        // The buying price always subtracts couponDiscount from minGroupPrice. For example, 2990
        // and 500 give 2490, which is then passed to formatFenToYuan.
        val groupPrice =
            ShareTools.formatFenToYuan(detailBean.minGroupPrice - detailBean.couponDiscount)
        val url = data.shortUrl
        // The content template receives six values in this order: title, title label, first price,
        // price label, buying price and short URL.
        return resources.getString(R.string.share_friends_text_content).format(finalTitle,
            finalTitleTips, normalPrice, finalPriceTips, groupPrice, url)
    }

    fun getShareTitle(goodsDetailBean: GenerateUrlResponse.ResultBean.GoodsDetailBean,
                      currentMode: Int,
                      resources: Resources): String {
        // Any mode other than 0 or 1 logs an error and returns this empty string.
        var finalTitle = ""
        val couponDiscount = goodsDetailBean.couponDiscount
        when (currentMode) {
            // With a positive discount, a coupon line and a join-group line are built from the
            // discounted price and the goods name. Otherwise a price line uses minGroupPrice minus
            // a discount that is not positive, and a second line holds the name. Both lines are
            // merged by share_title.
            0 -> {
                val starSign: String
                val guideTxt: String
                if (couponDiscount > 0L) {
                    starSign = resources.getString(R.string.share_no_limit_coupon)
                        .format(ShareTools.formatFenToYuan(couponDiscount))
                    guideTxt = resources.getString(R.string.share_join_group_buy).format(
                        ShareTools.formatFenToYuan(
                            goodsDetailBean.minGroupPrice - couponDiscount),
                        goodsDetailBean.goodsName)
                } else {
                    starSign = resources.getString(R.string.share_only_sell)
                        .format(
                            ShareTools.formatFenToYuan(
                                goodsDetailBean.minGroupPrice - couponDiscount))
                    guideTxt = resources.getString(R.string.share_preferential_good).format(
                        goodsDetailBean.goodsName)
                }
                finalTitle = resources.getString(R.string.share_title).format(starSign, guideTxt)
            }
            1 -> {
                val couponShow: String
                // For example, couponDiscount 300 and minGroupPrice 1990 pass 300 to the coupon
                // prefix and 1690, with the goods name, to share_coupon_title. A discount of 0
                // uses the fixed single-item prefix instead.
                if (couponDiscount > 0L) {
                    val couponTxt = resources.getString(R.string.share_coupon_prefix)
                    val couponFormat = resources.getString(R.string.share_coupon_discount_prefix)
                    couponShow = couponTxt + String.format(couponFormat,
                        ShareTools.formatFenToYuan(couponDiscount))
                } else {
                    couponShow = resources.getString(R.string.share_only_one_prefix)
                }
                finalTitle = resources.getString(R.string.share_coupon_title).format(
                    couponShow,
                    ShareTools.formatFenToYuan(goodsDetailBean.minGroupPrice - couponDiscount),
                    goodsDetailBean.goodsName)
            }
            else -> {
                Logger2.error(
                    TAG,
                    "[*]Error: illegal mode come up! GetShareTitle invoked. Current mode: %d",
                    currentMode
                )
            }
        }
        return finalTitle
    }

    /**
     * 获取当前列表中选中的唯一视频
     * @param itemList 图片列表
     * @return 唯一的视频
     */
    private fun getSingleVideoItem(itemList: List<CheckItem>): CheckItem? {
        // Returns the item only when exactly one item is checked and that item is a video. One
        // checked video returns that item. A checked video plus a checked image gives a count of 2
        // and returns null. One checked image returns null.
        var count = 0
        var singleVideoItem: CheckItem? = null
        for (item in itemList) {
            if (item.isChecked) {
                count++
                if (item.isVideo) {
                    singleVideoItem = item
                }
            }
        }
        return if (count == 1 && singleVideoItem != null) {
            singleVideoItem
        } else null
    }

    /**
     * Behaves like buildShareInfo: it blocks on Glide for the first URL's bitmap, needs a
     * non-empty list, must run off the main thread and leaves the image null when the context is
     * dead.
     */
    fun createShareData(images: List<String>, activity: Context): ShareBean {
        val bean = ShareBean()
        //从网络获取所需的缩略图bitmap对象
        val thumbBitmap = if (ShareTools.isContextAlive(activity)) {
            Glide.with(activity)
                    .asBitmap()
                    .load(images[0])
                    .submit()
                    .get()
        } else null
        bean.setImage(thumbBitmap)
        return bean
    }
}
