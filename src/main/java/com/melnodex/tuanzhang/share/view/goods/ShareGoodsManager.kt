/*
 * Drives a goods share card in ShareFragmentV4: it shows the goods thumbnail, the title and the
 * first group member's avatar, toggles between coupon mode (0) and group mode (1), and sends a
 * link share to a WeChat chat. Data arrives through updateGoods, which stores couponResult and
 * draws the card, and updateGroup, which stores groupResult and starts the expiry countdown.
 * Clicks go through onClick, which either flips mode and redraws the title and button, or reports
 * an event and calls shareUrl. The mode, expired, couponResult and groupResult fields are shared
 * by all of these paths, and group sharing is refused while expired is true.
 */
package com.melnodex.tuanzhang.share.view.goods

import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.base.MonitorHelper
import com.melnodex.tuanzhang.base.storage.ContextUtils
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.base_widget.countdowm.CustomCountDownView
import com.melnodex.tuanzhang.share.R
import com.melnodex.tuanzhang.share.bean.GenerateUrlResponse
import com.melnodex.tuanzhang.share.bean.GroupForShareResponse
import com.melnodex.tuanzhang.share.dispatch.ShareTools
import com.melnodex.tuanzhang.share.dispatch.ShareUtils
import com.melnodex.tuanzhang.share.fragment.ShareFragmentV4
import com.melnodex.tuanzhang.share.manager.ShareManager
import com.melnodex.tuanzhang.share.view.ShareModeSwitchView
import com.melnodex.tuanzhang.share_api.ShareBean
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.google.gson.Gson
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.lifecycle2.ClickThrottle
import com.valdanor.pinduoduo.startup.InitManager
import com.valdanor.tracking.EventTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.reflect.Type
import java.util.Locale
import java.util.Random

/**
 * All views come from rootView once, at construction; the fragment supplies strings, resources,
 * the activity, goodsId and duoGroupId.
 */
class ShareGoodsManager(val fragment: ShareFragmentV4, rootView: View) {
    private val goodsView: View = rootView.findViewById(R.id.app_share_goods_view)
    private val modeSwitchView: ShareModeSwitchView = rootView.findViewById(R.id.share_mode_switch)

    private val avatarView: ImageView = rootView.findViewById(R.id.iv_user_profile_photo)
    private val titleView: TextView = rootView.findViewById(R.id.tv_dialog_card_title)
    private val descriptionView: TextView = rootView.findViewById(R.id.tv_goods_description)
    private val cardPicView: ImageView = rootView.findViewById(R.id.riv_card_pic)
    private val shareImmView: View = rootView.findViewById(R.id.ll_share_imm)
    private val shareImmText: TextView = rootView.findViewById(R.id.tv_share_imm)
    private val countDownView: CustomCountDownView = rootView.findViewById(R.id.count_down)

    /**
     * Stays 0 until updateGroup receives a positive group expire time; it is then passed to the
     * countdown view.
     */
    private var expireTime: Long = 0L
    /**
     * Starts true, so group mode counts as expired until updateGroup sees a positive expire time;
     * the countdown's onFinish sets it back to true.
     */
    private var expired: Boolean = true

    private var groupResult: GroupForShareResponse.ResultBean? = null
    /**
     * Gives both modes their title source and gives coupon mode its share URL, so neither mode can
     * share until updateGoods has stored it.
     */
    private var couponResult: GenerateUrlResponse.ResultBean? = null

    /**
     * 0 is coupon mode and 1 is group mode; onClick only ever toggles between these two values.
     */
    private var mode: Int = 0

    init {
        val couponMode = fragment.getString(R.string.share_coupon_mode)
        val groupMode = fragment.getString(R.string.share_group_mode)
        modeSwitchView.setTabTexts(couponMode, groupMode)

        shareImmText.text = fragment.getString(R.string.share_imm_text)
        shareImmView.setOnClickListener(){
            onClick(it)
        }
        modeSwitchView.setOnClickListener(){
            onClick(it)
        }
    }

    private fun onClick(v: View) {
        // A throttled click is dropped before mode changes, so a rapid double tap cannot flip the
        // mode twice.
        if(ClickThrottle.isThrottled()){ return}
        if (v == modeSwitchView) {
            // The tracking event below reads mode after the toggle, so it reports the mode being
            // switched to.
            mode = if (mode == 0) 1 else 0
            if (mode == 1) {
                showGroupMode()
            } else {
                showCouponMode()
            }
            EventTracker.create().withPageSn("12257")
                    .withPageSection("3516846")
                    .withPageElSn("3516876")
                    .put("switch_type", if (mode == 0) "coupon" else "group")
                    .put("link_type", if (mode == 0) "coupon" else "group")
                    .put("share_type", "link")
                    .put("goods_id", fragment.goodsId.toString())
                    .withOp("click").report()
        }
        else if (v == shareImmView) {
            EventTracker.create().withPageSn("12257")
                    .withPageSection("3516846")
                    .withPageElSn("3523656")
                    .put("share_channel", "wechat")
                    .put("link_type", if (mode == 0) "coupon" else "group")
                    .put("share_type", "link")
                    .put("goods_id", fragment.goodsId.toString())
                    .withOp("click").report()
            onShareImmClicked()
        }
    }

    private fun showGroupMode() {
        Logger2.info(TAG, "expire time %l", expireTime)
        // Only the expired case restyles the button here; if the group is still live, the text and
        // background set earlier stay as they are.
        if(expired){
            shareImmText.text = fragment.getString(R.string.share_imm_expired_text)
            shareImmView.setBackgroundResource(R.drawable.share_goods_imm_btn_bg_expired)
            Logger2.info(TAG,"share_goods_imm_btn_bg_expired" );
        }
        // The countdown is shown before the couponResult check, so it appears even when no goods
        // have arrived yet.
        countDownView.visibility = View.VISIBLE
        Logger2.info(TAG, "width of customCountDownView %d", countDownView.width)
        val goods = couponResult ?: return
        var title: String? = null
        if (goods.goodsDetail != null) {
            // The group title is still built from the coupon response's goods detail, using 1 as
            // the mode argument.
            title = ShareUtils.getShareTitle(goods.goodsDetail!!, 1, fragment.resources)
        }
        titleView.text = title
        modeSwitchView.setSelectMode(1)
    }

    private fun showCouponMode() {
        // The normal text is always restored, but the background is reset only when expired is
        // true, because only that case can have swapped in the expired drawable.
        shareImmText.text = fragment.getString(R.string.share_imm_text)
        if(expired){
            shareImmView.setBackgroundResource(R.drawable.share_goods_imm_btn_bg)
            Logger2.info(TAG,"share_goods_imm_btn_bg" );
        }
        countDownView.visibility = View.GONE

        val goods = couponResult ?: return
        var title: String? = null
        if (goods.goodsDetail != null) {
            title = ShareUtils.getShareTitle(goods.goodsDetail!!, 0, fragment.resources)
        }
        titleView.text = title
        modeSwitchView.setSelectMode(0)
    }

    private fun onShareImmClicked() {
        Logger2.info(TAG, "ShareImm clicked. Current mode: %d", mode)
        // Both valid modes call the same shareUrl; they differ only in the counter value sent to
        // MonitorHelper.
        when (mode) {
            0 -> {
                MonitorHelper.monitorInc(100344L, 2)
                shareUrl()
            }
            1 -> {
                MonitorHelper.monitorInc(100344L, 1)
                shareUrl()
            }
            else -> {
                Logger2.error(TAG, "[*]Error: illegal mode come up! ShareImm invoked. Current mode: %d", mode)
            }
        }
    }

    private fun shareUrl() {
        val goods = couponResult
        if (goods == null || goods?.goodsDetail == null) {
            Logger2.error(TAG, "goods == null || goods.getGoodsDetail() == null")
            return
        }
        // Coupon mode may still share when expired is true; only group links are blocked, with a
        // toast.
        if (expired && mode == 1) {
            ToastUtil.show(fragment.activity,fragment.getString(R.string.share_group_expired_tip))
            return
        }
        Logger2.info(TAG, "groupExpired %b mShareMode %d", expired, mode)
        // The coroutine runs on Main so that view and fragment calls are made there; the blocking
        // work is moved to IO.
        GlobalScope.launch(Dispatchers.Main) {
            var shareBean = ShareBean()

            goods?.let {
                if(goods?.goodsDetail != null){
                    val goodsDetail = it.goodsDetail
                    var goodsThum: Bitmap? = null
                    if(ShareTools.isContextAlive(fragment.activity) && goodsDetail?.goodsThumbnailUrl?.isNotEmpty() == true){
                        try {
                            // Glide's submit().get() blocks until the bitmap is ready, so it runs
                            // on the IO dispatcher; on failure goodsThum stays null and the share
                            // goes ahead without a thumbnail.
                            goodsThum = withContext(Dispatchers.IO) {
                                Glide.with(fragment.activity!!).asBitmap()
                                        .load(goodsDetail!!.goodsThumbnailUrl + "!share_v3").submit().get()
                            }
                        } catch (e: Throwable) {
                            Logger2.error(TAG, "shareUrl glide load image fail")
                        }
                    }
                    // The fragment may have gone away while the image loaded, so the coroutine
                    // stops before it calls getString or resources.
                    if (!ContextUtils.isFragmentAlive(fragment)) {
                        return@launch
                    }
                    val defDesc = fragment.getString(R.string.share_default_desc)
                    val shareDesc = if (TextUtils.isEmpty(goodsDetail!!.goodsDesc)) defDesc else goodsDetail!!.goodsDesc
                    shareBean.title = ShareUtils.getShareTitle(goodsDetail!!, mode, fragment.resources)
                    shareBean.thumb = goodsThum
                    shareBean.desc = shareDesc

                    var url:String

                    when (mode) {
                        0 -> {
                            url = goods.url
                            Logger2.info(TAG, "share immediately COUPON_MODE share url is %s", url)
                        }
                        1 -> {
                            val min = 1
                            val max = 1000
                            val random = Random()
                            // nextInt(1000) + 1 gives 1..1000; a draw of 654 is replaced by
                            // nextInt(652) + 1, which gives 1..652.
                            var randomNum = (random.nextInt(max) + min)
                            if(randomNum == 654){
                                randomNum = (random.nextInt(652) + min)
                            }
                            val shareUrl = StringBuilder()
                            // The InitManager.isReady() result picks which of the two URL
                            // templates receives the page number.
                            if(InitManager.isReady()){
                                shareUrl.append(String.format(Locale.getDefault(), "http://m.group-test.example/group%d.html", randomNum))
                            }else{
                                shareUrl.append(String.format(Locale.getDefault(), "https://mobile.group-share.example/group%d.html", randomNum))
                            }
                            val params = HashMap<String?, String?>()
                            params["group_order_id"] = fragment.duoGroupId.toString()
                            params["melnodex_type"] = "1"
                            // Gson turns urlQueryVO into a map so that its fields join the query.
                            // A field named group_order_id or melnodex_type replaces the default set
                            // above.
                            if (groupResult?.urlQueryVO != null) {
                                val jsonUrlQuery = Gson().toJson(groupResult?.urlQueryVO)
                                val urlQuery = Gson().fromJson<Any>(jsonUrlQuery, Map::class.java as Type) as Map<String?, String?>
                                params.putAll(urlQuery)
                            }
                            shareUrl.append("?")
                            // Keys come out in HashMap order, not insertion order, so the order of
                            // the query parameters is not fixed.
                            shareUrl.append(buildQuery(params))
                            url = shareUrl.toString()
                            Logger2.info(TAG, "share immediately GROUP_MODE share url is %s", url)
                        }
                        else -> {
                            url = ""
                            Logger2.error(TAG, "[*]Error: illegal mode come up! ShareUrl invoked. Current mode: %d", mode)

                        }
                    }
                    shareBean.webPageUrl = url
                }
            }
            // ShareManager.shareText runs on IO with the WeChat chat-session scene; the thumbnail
            // and URL are already set on shareBean.
            withContext(Dispatchers.IO) {
                ShareManager.shareText(shareBean, SendMessageToWX.Req.WXSceneSession, null)
            }
        }
    }

    /**
     * Joins the non-null pairs as key=value& and then cuts the final character. For example,
     * {group_order_id=42, melnodex_type=1} gives "group_order_id=42&melnodex_type=1". The one
     * caller always passes the two default entries.
     */
    private fun buildQuery(params: Map<String?, String?>): String {
        val paramsBuilder = StringBuilder()
        for ((key, value) in params) {
            if (key != null && value != null) {
                paramsBuilder.append(key).append("=").append(value).append("&")
            }
        }
        return paramsBuilder.toString()
                .substring(0, paramsBuilder.length - 1)
    }

    private fun startCountDown(endTime: Long) {
        // 100 is passed as the second argument to start; onTick does nothing, so only onFinish
        // affects this class.
        countDownView.start(endTime, 100, object : CustomCountDownView.CountDownListener {
            override fun onTick(millisUntilFinished: Long, countDownNum: Long) {

            }

            override fun onFinish() {
                expired = true
                // In coupon mode the button is left alone; the next switch to group mode sees
                // expired and shows the expired style.
                if(mode == 1) {
                    shareImmText.text = fragment.getString(R.string.share_imm_expired_text)
                    shareImmView.setBackgroundResource(R.drawable.share_goods_imm_btn_bg_expired)
                    Logger2.info(TAG, "expire! current mode %d", mode)
                }
            }
        })
    }

    private fun showGoodsDetail(goodsDetail: GenerateUrlResponse.ResultBean.GoodsDetailBean?) {
        // A missing goods detail or a dead activity leaves the card unchanged.
        if (!ContextUtils.isContextAlive(fragment.activity) || goodsDetail == null) {
            return
        }
        if(ShareTools.isContextAlive(fragment.activity)){
            try {
                Glide.with(fragment.activity!!)
                        .load(goodsDetail!!.goodsThumbnailUrl + "!share_v3")
                        .into(cardPicView)
            } catch (e: Throwable) {
                Logger2.error(TAG, "requestUrlSuccess load image fail")
            }
        }

        // The title follows the current mode, so goods that arrive while group mode is selected
        // get the group title.
        val title = ShareUtils.getShareTitle(goodsDetail, mode, fragment.resources)
        titleView.text = title
        descriptionView.text = fragment.getString(R.string.share_goods_desc_tip)
    }

    fun updateGroup(bean: GroupForShareResponse.ResultBean?) {
        // A bean without a member list is ignored entirely and groupResult keeps its earlier
        // value; an empty list is still stored.
        if (bean?.memberList == null) {
            return
        }
        groupResult = bean
        val members = bean.memberList
        if (members!!.isNotEmpty()) {
            avatarView.visibility = View.VISIBLE
            // The avatar comes only from the first member, and only when the URL is non-empty and
            // the activity is alive.
            if (!TextUtils.isEmpty(members.get(0).avatar) && ShareTools.isContextAlive(fragment.activity)) {
                try {
                    Glide.with(fragment.activity!!).load(members.get(0).avatar)
                            .into(avatarView)
                } catch (e: Throwable) {
                    Logger2.error(TAG, "requestGroupSuccess load image fail")
                }
            }
            if (bean?.groupOrderVO != null) {
                val groupOrder = bean?.groupOrderVO
                // A non-positive expire time changes neither field, so expired stays as it was.
                if (groupOrder!!.expireTime > 0) {
                    expireTime = groupOrder!!.expireTime
                    expired = false
                }
                // The countdown starts even when no positive time arrived, using the stored
                // expireTime, which is 0 or an earlier value.
                startCountDown(expireTime)

            }
        }
    }

    fun updateGoods(goods: GenerateUrlResponse.ResultBean?) {
        // Only a response with a goods detail replaces couponResult, so shareUrl and the title
        // code can rely on goodsDetail once the field is set.
        if (goods?.goodsDetail == null) {
            return
        }
        couponResult = goods
        showGoodsDetail(goods?.goodsDetail)
    }

    companion object {
        private const val TAG = "ShareGoodsManager"
    }
}
