/*
 * Routes a Flutter method-channel share request to native sharing, either to the timeline or to
 * friends. The request type is compared with enum ordinals, and the friend path branches again on
 * shareFriendType into a coupon/group link share or a QR image share. Each path builds a ShareBean
 * inside an Observable subscribed on Schedulers.io(). There Glide downloads a bitmap
 * synchronously, and then ShareManager.shareImage or shareText receives the bean, with 1 as the
 * second argument for the timeline and 0 for friends.
 */
package com.melnodex.tuanzhang.app_flutter.flutter_api

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.app_flutter.IFlutterApi
import com.melnodex.tuanzhang.app_flutter.req.FlutterShareReq
import com.melnodex.tuanzhang.share.manager.ShareManager
import com.melnodex.tuanzhang.share_api.ShareBean
import com.valdanor.logger.Logger2 as PLog
import com.melnodex.tuanzhang.app.PddApp
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.schedulers.Schedulers
import io.flutter.app.FlutterFragmentActivity
import io.flutter.plugin.common.MethodChannel
import java.util.Random
import java.util.concurrent.ExecutionException

/**
 *
 *  用于Flutter的分享
 */
class FlutterShare : IFlutterApi<FlutterShareReq> {

    companion object {
        private const val TAG = "FlutterShare"
    }

    override fun getName(): String {
        return "share"
    }

    override fun invoke(
        context: FlutterFragmentActivity,
        req: FlutterShareReq,
        resultHandler: MethodChannel.Result
    ) {
        PLog.info(TAG, "invoke")
        // There is no else branch, so a shareType matching neither ordinal does nothing.
        when {
            req.shareType == ShareType.SHARE_TO_TIMELINE.ordinal -> {
                // 分享到朋友圈
                shareTimeline(context, req)
            }
            req.shareType == ShareType.SHARE_TO_FRIEND.ordinal -> {
                // 分享到好友
                shareFriends(context, req)
            }
        }
    }

    /**
     * 分享到朋友圈
     */
    private fun shareTimeline(context: FlutterFragmentActivity, req: FlutterShareReq) {
        val images = req.imageUrls
        // Only the first URL in the list is loaded and shared. A null or empty list just logs and
        // shares nothing.
        if (images != null && images.isNotEmpty()) {
            // 调用原生分享，第二个参数 1 为朋友圈
            Observable.create { emitter: ObservableEmitter<ShareBean> ->
                try {
                    // submit().get() blocks until the bitmap is decoded, which is why the
                    // Observable runs on the io scheduler. If the context is no longer usable, the
                    // image is null but a ShareBean is still emitted.
                    val bitmapImage = if (isValidContextForGlide(context)) Glide.with(context)
                        .asBitmap()
                        .load(images[0])
                        .submit()
                        .get() else null
                    val shareData = ShareBean()
                    shareData.image = bitmapImage
                    emitter.onNext(shareData)
                } catch (e: ExecutionException) {
                    PLog.error(TAG, "shareFriends", e)
                } catch (e: InterruptedException) {
                    PLog.error(TAG, "shareFriends", e)
                }
            }.subscribeOn(Schedulers.io()).subscribe { ShareManager.shareImage(it, 1) }
        } else {
            PLog.info(TAG, "shareFriends, images.isEmpty")
        }
    }

    /**
     * 分享到好友
     */
    private fun shareFriends(context: FlutterFragmentActivity, req: FlutterShareReq) {
        // Coupon and group shares use the same path. They differ only in how webPageUrl is built
        // further down.
        if (req.shareFriendType == ShareFriendType.SHARE_FRIEND_TYPE_COUPON.ordinal
            || req.shareFriendType == ShareFriendType.SHARE_FRIEND_TYPE_GROUPS.ordinal
        ) {
            // 优惠券 和 拼团分享，第二个参数 0 为好友
            val goodsImageUrl = req.goodsImageUrl
            Observable.create { emitter: ObservableEmitter<ShareBean> ->
                if (!TextUtils.isEmpty(goodsImageUrl)) {
                    // This block has no local try/catch. A load failure reaches the error consumer
                    // passed to subscribe, which logs it.
                    val bitmapImage = if (isValidContextForGlide(context)) Glide.with(
                        context
                    )
                        .asBitmap()
                        .load(goodsImageUrl)
                        .submit()
                        .get() else null
                    val shareData = ShareBean()
                    shareData.title = req.title
                    shareData.thumb = bitmapImage
                    shareData.desc = req.desc

                    var shareUrl = ""
                    if (req.shareFriendType == ShareFriendType.SHARE_FRIEND_TYPE_GROUPS.ordinal) {
                        //（1-1000随机数，654 时改取 1-652）
                        val random = Random()
                        // nextInt(1000) returns 0..999, so adding 1 gives 1..1000.
                        var rand: Int = random.nextInt(1000) + 1
                        if (rand == 654) {
                            rand = random.nextInt(652) + 1
                        }
                        val sbUrl = StringBuilder()
                        // The test-environment flag of the app decides which host template the
                        // number is formatted into.
                        if (PddApp.get().isTestEnv) {
                            sbUrl.append(String.format("http://m.shop-test.example/group%d.html", rand))
                        } else {
                            sbUrl.append(
                                String.format(
                                    "https://mobile.shop.example/group%d.html",
                                    rand
                                )
                            )
                        }

                        val groupParams: MutableMap<String?, String?> = HashMap()
                        // The group id is stored as decimal text, so 42 becomes "42".
                        groupParams["group_order_id"] = req.groupId.toString()
                        groupParams["melnodex_type"] = "1"
                        if (null != req.groupExtra) {
                            // Added after the fixed entries, so extra keys with the same name
                            // replace group_order_id or melnodex_type. HashMap keeps no order, so
                            // parameter order in the URL is not fixed.
                            groupParams.putAll(req.groupExtra)
                        }
                        // For example, {group_order_id=42, melnodex_type=1} becomes
                        // "group_order_id=42&melnodex_type=1". Keys and values are joined exactly
                        // as given.
                        val groupParam = jointParams(groupParams)
                        shareUrl = sbUrl.append("?").append(groupParam).toString()
                    } else if (req.shareFriendType == ShareFriendType.SHARE_FRIEND_TYPE_COUPON.ordinal) {
                        // Coupon shares pass the caller's link through unchanged.
                        shareUrl = req.link
                    }
                    shareData.webPageUrl = shareUrl
                    emitter.onNext(shareData)
                }
            }.subscribeOn(Schedulers.io()).subscribe({ ShareManager.shareText(it, 0, null) }, { PLog.error(TAG, "shareFriends", it) })
        } else if (req.shareFriendType == ShareFriendType.SHARE_FRIEND_TYPE_QRCODE.ordinal) {
            // 调用原生分享 - 好友分享的二维码
            Observable.create { emitter: ObservableEmitter<ShareBean> ->
                try {
                    // Same synchronous load as the timeline path, but it uses qrImageUrl and
                    // shares to friends with 0.
                    val bitmapImage = if (isValidContextForGlide(context)) Glide.with(context)
                        .asBitmap()
                        .load(req.qrImageUrl)
                        .submit()
                        .get() else null
                    val shareData = ShareBean()
                    shareData.image = bitmapImage
                    emitter.onNext(shareData)
                } catch (e: ExecutionException) {
                    PLog.error(TAG, "shareTimeline", e)
                } catch (e: InterruptedException) {
                    PLog.error(TAG, "shareTimeline", e)
                }
            }.subscribeOn(Schedulers.io()).subscribe { ShareManager.shareImage(it, 0) }
        }
    }

    /**
     * 拼接参数
     */
    private fun jointParams(params: Map<String?, String?>): String {
        val sb = StringBuilder()
        // Each entry adds "key=value&", including null keys or values, which print as "null".
        for ((key, value) in params) {
            sb.append(key).append("=").append(value).append("&")
        }
        // This drops the trailing "&". The only caller passes the group map, which always holds
        // its two fixed entries, so there is always one to cut.
        return sb.toString().substring(0, sb.toString().length - 1)
    }

    /**
     * Guards Glide.with against an Activity that is finishing or destroyed. Non-Activity contexts
     * are accepted as they are, and null is rejected.
     */
    private fun isValidContextForGlide(context: Context?): Boolean {
        if (context == null) return false
        if (context is Activity) {
            //根据SDK版本，判断Activity在当前情况是否已死
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                !context.isFinishing
            } else !context.isDestroyed && !context.isFinishing
        }
        return true
    }
}
