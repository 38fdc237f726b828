/*
 * Shares content out of the app in two ways: through a system chooser carrying local image files,
 * and through WeChat messages built from a ShareBean. systemShare turns each string into a File on
 * an IO coroutine, downloading http(s) entries through Glide and copying them with ShareTools. It
 * then switches to the main thread to hide loading and open an ACTION_SEND_MULTIPLE chooser titled
 * by getHint. The WeChat entry points wrap a content object in a WXMediaMessage, shrink any thumb
 * through compressThumb, and pass it to sendToWeChat, which wraps the caller's callback so a
 * success toast shows before the callback runs.
 */
package com.melnodex.tuanzhang.share.manager

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.StrictMode
import android.text.Spannable
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.webkit.URLUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Glide
import com.melnodex.api.LogHelper
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.base.wechat.WeChatOpenApiClient
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.share.R
import com.melnodex.tuanzhang.share.dispatch.LoadingHelper
import com.melnodex.tuanzhang.share.dispatch.ShareTools
import com.melnodex.tuanzhang.share_api.ShareBean
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.valdanor.logger.Logger2 as Logger
import com.valdanor.logger.Logger2
import xmg.mobilebase.privacy.SensitiveApiGuard
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Singleton with no fields, so each entry point works only from its arguments.
 */
object ShareManager {

    /**
     * 调用系统分享弹框分享
     *
     * @param fragment      context
     * @param stringList    图片列表
     * @param packageName   目标应用包名
     */
    @JvmStatic
    fun systemShare(fragment: Fragment, stringList: List<String>, packageName: String? = "") {
        // Typed as File? so that a null from ShareTools can be stored; null entries are skipped
        // when the URIs are built below.
        val imageFileList = ArrayList<File?>()
        val context = fragment.context
        //无效数据
        Logger2.info("ShareManagerV3", "systemShare : %s", stringList.size)
        // Without a context neither the permission toast nor the loading UI can be shown, so the
        // call ends without any feedback.
        if (context == null) {
            return
        }

        // Without the permission the share stops before loading is shown.
        if (SensitiveApiGuard.checkSelfPermission(PddApp.get().getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ToastUtil.show(context, R.string.storage_permission_denied)
            return
        }

        // Loading is shown before the coroutine starts. It is hidden on the main thread either
        // after a failed download or just before the chooser opens.
        LoadingHelper.toggleLoading(fragment, true)
        try {
            // The job is kept so that the lifecycle observer registered below can cancel it.
            val job = GlobalScope.launch(Dispatchers.IO) {
                for (i in stringList.indices) {
                    Logger2.info("ShareManagerV3", "url: %s", stringList[i])
                    var file: File?
                    if ((URLUtil.isHttpUrl(stringList[i]) || URLUtil.isHttpsUrl(stringList[i]))) {
                        Logger2.info("ShareManagerV3", "url load: %s", stringList[i])
                        try {
                            // submit().get() blocks this IO thread until Glide has the file, which
                            // is why the whole loop runs off the main thread.
                            val bitmapFuture = Glide.with(fragment).asFile()
                                    .load(stringList[i]).submit()
                            file = ShareTools.copyImageToShareDir(bitmapFuture.get())
                        } catch (ex: Throwable) {
                            // A single failed download stops the whole share: loading is hidden, a
                            // centered toast appears after a 1100 ms pause, and return@launch
                            // skips the chooser, so images that already loaded are not shared
                            // either.
                            withContext(Dispatchers.Main) {
                                LoadingHelper.toggleLoading(fragment, false)
                                delay(1100)
                                ToastUtil.showResWithGravity(R.string.image_load_failed, Gravity.CENTER) }
                            return@launch
                        }
                    } else {
                        // Non-URL entries become files directly from the string, so a relative
                        // path resolves against the process working directory.
                        file = File(stringList[i])
                    }
                    imageFileList.add(file)
                }

                val imageUris = ArrayList<Uri>()
                val builder = StrictMode.VmPolicy.Builder()
                StrictMode.setVmPolicy(builder.build())
                builder.detectFileUriExposure()
                for (imageFile in imageFileList) {
                    if (imageFile != null) {
                        imageUris.add(Uri.fromFile(imageFile))
                    }
                }

                // Building the intent and calling startActivity happen on the main thread.
                withContext(Dispatchers.Main) {
                    LoadingHelper.toggleLoading(fragment, false)
                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND_MULTIPLE

                    // A null or empty packageName leaves the chooser open to every matching app;
                    // otherwise only the named package is targeted.
                    if (!TextUtils.isEmpty(packageName)) {
                        shareIntent.setPackage(packageName)
                    }

                    // The wildcard image type lets any app that receives images offer itself.
                    shareIntent.type = "image/*"

                    LoadingHelper.toggleLoading(fragment, false)

                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
                    //自定义选择框的标题
                    val title = getHint(fragment)
                    val chooser = Intent.createChooser(shareIntent, title)


                    // The fragment may have been detached while the images loaded; startActivity
                    // on a detached fragment throws, so in that case the chooser is dropped.
                    if (fragment.isAdded) {
                        fragment.startActivity(chooser)
                    }
                }
            }
            // Ties the job to the fragment. If the fragment is destroyed before the job finishes,
            // the job is cancelled so that no chooser is raised for a screen that is gone.
            fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    if (!job.isCompleted) {
                        job.cancel()
                    }
                }
            })
        } catch (e: Throwable) {
            LogHelper.reportException(e)
        }

    }

    /**
     * Builds the chooser title. All three spans cover the whole hint, from 0 to hint.length: the
     * hint colour, a size of 14 with the dip flag set to true so it scales with density, and
     * normal style.
     */
    private fun getHint(fragment: Fragment): CharSequence {
        val hint = fragment.getString(R.string.system_share_hint)
        val ssb = Spannable.Factory.getInstance().newSpannable(hint)
        val span1 = ForegroundColorSpan(fragment.resources.getColor(R.color.system_share_hint_text))
        ssb.setSpan(span1, 0, hint.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val span2 = AbsoluteSizeSpan(14, true)
        ssb.setSpan(span2, 0, hint.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val span3 = StyleSpan(Typeface.NORMAL)
        ssb.setSpan(span3, 0, hint.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return ssb
    }

    /**
     * A text share happens synchronously on the caller's thread, and a null bean is ignored. desc
     * wins over title; if both are null the text stays unset. The chosen text is also copied into
     * the message description.
     */
    @JvmStatic
    fun shareText(shareBean: ShareBean?, wxScene: Int,
                  callback: WeChatOpenApiClient.ResponseCallback<BaseResp>?) {
        if (shareBean == null) return
        val textObj = WXTextObject()
        if (shareBean.desc != null) {
            textObj.text = shareBean.desc
        } else if (shareBean.title != null) {
            textObj.text = shareBean.title
        }

        val msg = WXMediaMessage()
        msg.mediaObject = textObj
        msg.description = textObj.text

        sendToWeChat(msg, wxScene, callback)
    }

    /**
     * 微信分享web pager
     *
     *
     * 回调response请使用 @see [.shareUrl]
     *
     * @param shareBean share params object
     * @param wxScene   target scene
     */
    @JvmStatic
    fun shareUrlWithCallback(shareBean: ShareBean,
                             wxScene: Int,
                             callback: WeChatOpenApiClient.ResponseCallback<BaseResp>? = null) {
        // Forwards with no ShareCallback, so only the WeChat response callback receives the
        // result.
        shareUrl(shareBean, wxScene, null, callback)
    }

    /**
     * 微信分享web pager
     *
     * @param shareBean     share params object
     * @param wxScene       target scene
     * @param callback      share result
     */
    @JvmStatic
    fun shareUrl(shareBean: ShareBean,
                 wxScene: Int,
                 shareCallback: ShareCallback?,
                 callback: WeChatOpenApiClient.ResponseCallback<BaseResp>?) {
        try {
            GlobalScope.launch(Dispatchers.IO) {
                val webPageObj = WXWebpageObject()
                // A null or empty webPageUrl leaves the web page object's URL unset.
                if (!TextUtils.isEmpty(shareBean.webPageUrl)) {
                    webPageObj.webpageUrl = shareBean.webPageUrl
                }

                val msg = WXMediaMessage(webPageObj)
                msg.title = shareBean.title
                msg.description = shareBean.desc
                // Thumb compression may encode the bitmap twice, so it runs here on the IO thread
                // rather than on the main thread.
                msg.thumbData = compressThumb(shareBean.thumb)

                // The request is sent from the main thread once the message is ready.
                withContext(Dispatchers.Main) {
                    sendToWeChat(msg, wxScene, callback)
                }
            }
        } catch (e: Throwable) {
            Logger.warn("ShareManagerV3", "shareUrl, load error: %s", e)
        }

    }

    /**
     * 微信分享图片
     *
     * @param shareBean    share param
     * @param wxShareScene target scene
     */
    @JvmStatic
    fun shareImage(shareBean: ShareBean, wxShareScene: Int,
                   callback: WeChatOpenApiClient.ResponseCallback<BaseResp>? = null) {
        try {
            GlobalScope.launch(Dispatchers.IO) {
                // The full image goes into the image object unchanged; only the thumb is reduced.
                val obj = WXImageObject(shareBean.image)
                val msg = WXMediaMessage(obj)
                msg.thumbData = compressThumb(shareBean.thumb)

                withContext(Dispatchers.Main) { sendToWeChat(msg, wxShareScene, callback) }
            }
        } catch (e: Throwable) {
            Logger.warn("ShareManagerV3", "shareImage, load error: %s", e)
        }

    }

    /**
     * share 小程序
     *
     * @param shareBean share param
     */
    fun shareMiniProgram(shareBean: ShareBean, callback: WeChatOpenApiClient.ResponseCallback<BaseResp>?) {
        // The mini program target comes from the bean, and the scene is fixed to a chat session
        // instead of being a parameter.
        val miniProgramObj = WXMiniProgramObject()
        miniProgramObj.userName = shareBean.miniProUserName
        miniProgramObj.path = shareBean.miniProPath
        miniProgramObj.webpageUrl = shareBean.webPageUrl
        // webPageUrl is also set on the mini program object, next to userName and path.
        val msg = WXMediaMessage(miniProgramObj)
        msg.title = shareBean.title
        msg.description = shareBean.desc
        msg.thumbData = compressThumb(shareBean.thumb)

        // Unlike the URL and image shares, compression here runs on the caller's thread.
        sendToWeChat(msg, SendMessageToWX.Req.WXSceneSession, callback)
    }

    /**
     * Wraps the caller's callback. An ERR_OK response shows a success toast first. Every response,
     * whether it succeeded or not, is then forwarded when a callback was given.
     */
    private class ShareResponseCallback<T : BaseResp>(private val callback: WeChatOpenApiClient.ResponseCallback<BaseResp>?) : WeChatOpenApiClient.ResponseCallback<BaseResp> {

        override fun onResp(resp: BaseResp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                ToastUtil.show(R.string.share_success)

            }
            if (callback != null) {
                callback.onResp(resp)
            }

        }
    }

    private fun sendToWeChat(msg: WXMediaMessage,
                             wxScene: Int,
                             callback: WeChatOpenApiClient.ResponseCallback<BaseResp>?) {
        // One request is built per message. The scene decides where WeChat posts it, and the
        // response comes back through ShareResponseCallback.
        val req = SendMessageToWX.Req()
        req.message = msg
        req.scene = wxScene
        WeChatOpenApiClient.getInstance().sendRequest(req, ShareResponseCallback<BaseResp>(callback))
    }

    /**
     * Returns null for a null bitmap. Otherwise it first encodes a JPEG at quality 100. If that is
     * larger than 32768 bytes, it asks ShareTools for a version limited to 32768. For example, a
     * 50000-byte encode is replaced, while a 20000-byte one is returned as it is.
     */
    private fun compressThumb(bitmap: Bitmap?): ByteArray? {
        val out = ByteArrayOutputStream()
        var bytes: ByteArray? = null
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            bytes = out.toByteArray()
            if (bytes.size > 32768) {
                bytes = ShareTools.compressBitmapToSize(bitmap, 32768)
            }
        }
        return bytes
    }

    interface ShareCallback
}
