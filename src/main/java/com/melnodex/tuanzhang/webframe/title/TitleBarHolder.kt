/*
 * Fills the right side of a web page's ToolBar with buttons described by the page. setRightButton
 * adds one text button from a RightBtnInfo and, by its businessScenario, binds a click that
 * returns a callback id, opens a live share dialog, or shares a link to a WeChat chat session.
 * setButtons adds text, remote-image or base64-image buttons from a list of ButtonConfigInfo, and
 * each of these passes its callbackId to the config's ClickCallback. Both entry points clear the
 * existing right buttons before adding new ones, but not when they get null or an empty list. The
 * scenario clicks report their ReportInfo after acting.
 */
package com.melnodex.tuanzhang.webframe.title

import android.graphics.Bitmap
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.base.storage.ContextUtils
import com.melnodex.tuanzhang.entity.title.CallbackIdWrapper
import com.melnodex.tuanzhang.entity.title.ClickCallback
import com.melnodex.tuanzhang.entity.title.LiveSection
import com.melnodex.tuanzhang.entity.title.ReportInfo
import com.melnodex.tuanzhang.entity.title.RightBtnInfo
import com.melnodex.tuanzhang.entity.title.ShareInfo
import com.melnodex.tuanzhang.entity.title.ShareInfoWrapper
import com.melnodex.tuanzhang.jsapi.setNaviRightButtons.ButtonConfigInfo
import com.melnodex.tuanzhang.share_api.IShareService
import com.melnodex.tuanzhang.share_api.ShareBean
import com.melnodex.tuanzhang.util.ReportUtils
import com.melnodex.tuanzhang.webframe.WebPageFragment
import com.melnodex.tuanzhang.widget.LiveShareDialog
import com.melnodex.tuanzhang.widget.ToolBar
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.google.gson.JsonElement
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.valdanor.pinduoduo.executor.ThreadBiz
import com.valdanor.pinduoduo.executor.ThreadPoolManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TitleBar 按钮
 *
 * 原生分享功能使用的实体类 [com.melnodex.tuanzhang.entity.title.ShareInfo]
 * 实体类 [com.melnodex.tuanzhang.entity.title.RightBtnInfo]
 */
class TitleBarHolder(
    private var webPageFragment: WebPageFragment,
    private var mToolbar: ToolBar,
) {

    fun setRightButton(info: RightBtnInfo?) {
        // A null info leaves the current buttons in place, and only a non-null info clears them.
        if(info == null) return
        mToolbar.clearRightButtons()
        val titleText: String?= info.title
        // The text button is added before the scenario is checked, so a null or unknown
        // businessScenario still shows a button, just one without a click action.
        val button: View = mToolbar.addTextButton(titleText)
        val reportInfo: ReportInfo? = info.reportInfo
        val type: String? = info.businessScenario
        val scenarioParams: JsonElement? = info.scenarioParams

        if (type == null) return
        // Scenario codes are strings: "1" is a callback id, "2" is live share and "3" is link
        // share. Each binder returns without a listener if scenarioParams do not parse into the
        // shape it expects.
        when (type) {
            "1" -> {
                // on click callbackId
                bindCallbackClick(info, scenarioParams, button, reportInfo)
            }
            "2" -> {
                // on click live
                bindLiveClick(scenarioParams, button, reportInfo)
            }
            "3" -> {
                // on click share
                bindShareClick(scenarioParams, button, reportInfo)
            }
            else -> {
            }
        }
    }

    fun setButtons(list: List<ButtonConfigInfo>?) {
        // A null or empty list returns before clearing, so the existing buttons stay. A list
        // holding only unknown types still clears them.
        if (list == null) return
        if (list.isEmpty()) return
        mToolbar.clearRightButtons()
        for (configInfo: ButtonConfigInfo in list) {
            // Type 0 is text, 1 loads imageBase64Data as a data URI and 2 loads imageUrl. Any
            // other value adds nothing.
            when (configInfo.type) {
                0 -> addTextButton(configInfo)
                1 -> addImageButton(configInfo, true)
                2 -> addImageButton(configInfo, false)
                else -> Unit
            }
        }
    }

    /**
     * 图片按钮
     */
    private fun addImageButton(config: ButtonConfigInfo, isBase64: Boolean) {
        // With no context the button is skipped, while the rest of the list is still processed.
        if (webPageFragment.context == null) {
            return
        }
        val imageView = ImageView(webPageFragment.context)
        val lp: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.leftMargin = ScreenUtil.dpToPx(6f)
        lp.gravity = Gravity.CENTER
        val url: String? = if (!isBase64) config.imageUrl
        else "data:image/*;base64," + config.imageBase64Data
        // override has Glide size the image to the config's width and height, converted from dp to
        // pixels.
        Glide.with(imageView.context)
            .load(url)
            .override(
                ScreenUtil.dpToPx(config.imageWidth),
                ScreenUtil.dpToPx(config.imageHeight),
            )
            .into(imageView)
        // With no onCallback set the click only writes a log line. Text buttons behave the same
        // way.
        imageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.d("TitleBarHolder", "on click " + config.callbackId)
                val callback: ClickCallback? = config.onCallback
                if (callback != null) {
                    callback.onClick(config.callbackId)
                }
            }
        })

        // These params carry CENTER gravity and a 6dp left margin, so each image is centred with a
        // gap from the previous view.
        mToolbar.addRightView(imageView, lp)
    }

    /**
     * 文字按钮
     */
    private fun addTextButton(config: ButtonConfigInfo) {
        if (webPageFragment.context == null) {
            return
        }
        val text: TextView = TextView(webPageFragment.context)
        text.setText(config.text)
        // Color.parseColor throws on a string it cannot parse, such as one that is not "#RRGGBB"
        // or "#AARRGGBB"; the text then keeps its default colour.
        try {
            text.setTextColor(Color.parseColor(config.textColor))
        } catch (e: Exception) {
            Log.w("TitleBarHolder", "invalid text color " + config.textColor)
        }
        // The size comes in as dp and is applied as pixels after conversion, so it does not follow
        // the user's font scale as sp would.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.dpToPx(config.textFontSize).toFloat())

        // Text buttons get plain margin params with no gravity, unlike image buttons.
        val lp: ViewGroup.MarginLayoutParams =
            ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        lp.leftMargin = ScreenUtil.dpToPx(6f)
        text.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.d("TitleBarHolder", "on click " + config.callbackId)
                val callback: ClickCallback? = config.onCallback
                if (callback != null) {
                    callback.onClick(config.callbackId)
                }
            }
        })
        mToolbar.addRightView(text, lp)
    }

    private fun bindCallbackClick(
        info: RightBtnInfo,
        jsonElement: JsonElement?,
        view: View,
        reportInfo: ReportInfo?,
    ) {
        // scenarioParams must parse into an object carrying callbackId. A failed parse, an empty
        // id or a null onCallbackId leaves the button without a click listener.
        val wrapper: CallbackIdWrapper? = JsonFormatUtils.fromJsonElement(jsonElement, CallbackIdWrapper::class.java)
        if (wrapper == null) {
            return
        }
        val callbackId: String? = wrapper.callbackId
        if (TextUtils.isEmpty(callbackId)) {
            return
        }
        if (info.onCallbackId == null) {
            return
        }

        // The listener keeps the view it was bound to and acts only when the clicked view is that
        // same view.
        view.setOnClickListener(CallbackClickListener(view, info, callbackId, reportInfo))
    }

    private fun bindShareClick(jsonElement: JsonElement?, view: View, reportInfo: ReportInfo?) {
        // For scenario "3", scenarioParams must hold a shareInfo object; otherwise no listener is
        // bound.
        val wrapper: ShareInfoWrapper? = JsonFormatUtils.fromJsonElement(jsonElement, ShareInfoWrapper::class.java)
        if (wrapper == null) {
            return
        }
        val shareInfo: ShareInfo? = wrapper.shareInfo
        if (shareInfo == null) {
            return
        }

        view.setOnClickListener(ShareClickListener(view, shareInfo, reportInfo))
    }

    private fun bindLiveClick(jsonElement: JsonElement?, liveView: View, reportInfo: ReportInfo?) {
        val section: LiveSection? = JsonFormatUtils.fromJsonElement<LiveSection>(jsonElement, LiveSection::class.java)
        if (section == null) {
            return
        }
        // Both share channels must be present in the section, or the live button stays
        // unclickable.
        if (section.copyUrlShare == null || section.wechatShare == null) {
            return
        }

        liveView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The fragment can detach between binding and click, so it is checked before the
                // dialog is built.
                if (!ContextUtils.isAlive(webPageFragment)) {
                    return
                }
                if (webPageFragment.getFragmentManager() == null) {
                    return
                }
                if (view == liveView) {
                    val dialog: LiveShareDialog = LiveShareDialog(webPageFragment)
                    // bindSection runs as a background group task, then showing moves back to the
                    // main handler, because dialogs are shown on the main thread.
                    ThreadPoolManager.getInstance().postGroupTask(
                        ThreadBiz.HX, "TitleBarHolder#doTitleLive#initLiveShareDialog",
                        object : Runnable {
                            override fun run() {
                                dialog.bindSection(section)
                                ThreadPoolManager.getInstance().postMainHandlerTask(
                                    ThreadBiz.HX, "TitleBarHolder#doTitleLive#showLiveShareDialog",
                                    object : Runnable {
                                        override fun run() {
                                            // The fragment manager is read again because the
                                            // fragment can detach while bindSection runs. If it is
                                            // gone, the dialog is dropped and nothing is reported.
                                            val fragmentManager = webPageFragment.getFragmentManager() ?: return
                                            dialog.show(fragmentManager, "LiveShareDialog")

                                            // 直播场景原生埋点
                                            ReportUtils.report(reportInfo)
                                        }
                                    },
                                )
                            }
                        },
                    )
                }
            }
        })
    }

    /**
     * An inner class, so it can reach webPageFragment for the alive check and for Glide's
     * lifecycle.
     */
    private inner class ShareClickListener(private val view: View, private val shareInfo: ShareInfo, reportInfo: ReportInfo?) :
        View.OnClickListener {
            private val reportInfo: ReportInfo?

            init {
                this.reportInfo = reportInfo
            }

            override fun onClick(item: View) {
                if (!ContextUtils.isAlive(webPageFragment)) {
                    return
                }
                if (item == view) {
                    // The work runs on the IO dispatcher because submit().get() blocks until the
                    // bitmap is ready. GlobalScope ties it to no lifecycle, so it is not cancelled
                    // if the fragment goes away after the click.
                    GlobalScope.launch(Dispatchers.IO) {
                        // 制作 share bean
                        val bean: ShareBean = ShareBean()
                        bean.title = shareInfo.title
                        bean.desc = shareInfo.message
                        bean.webPageUrl = shareInfo.shareURL
                        var image: Bitmap? = null
                        var thumb: Bitmap? = null
                        // Each image is optional: an empty URL or a failed load leaves that bitmap
                        // null, and sharing still goes ahead with the title, message and URL.
                        if (!TextUtils.isEmpty(shareInfo.imageURL)) {
                            try {
                                image = Glide.with(webPageFragment)
                                    .asBitmap().load(shareInfo.imageURL)
                                    .submit().get()
                            } catch (e: Exception) {
                                Log.w("TitleBarHolder", "share image load failed", e)
                            }
                        }
                        if (!TextUtils.isEmpty(shareInfo.thumbnailURL)) {
                            try {
                                thumb = Glide.with(webPageFragment)
                                    .asBitmap().load(shareInfo.thumbnailURL)
                                    .submit().get()
                            } catch (e: Exception) {
                                Log.w("TitleBarHolder", "share thumb load failed", e)
                            }
                        }
                        bean.image = image
                        bean.thumb = thumb
                        // The share call is made on the main dispatcher, and the report below runs
                        // back on IO after that block finishes.
                        withContext(Dispatchers.Main) {
                            IShareService.getShareService().shareUrlCoroutine(bean, SendMessageToWX.Req.WXSceneSession)
                        }

                        // 点击埋点
                        ReportUtils.report(reportInfo)
                    }
                }
            }
        }

    /**
     * Not an inner class, because it needs only the values passed in.
     */
    private class CallbackClickListener(
        private val view: View,
        private val info: RightBtnInfo,
        private val callbackId: String?,
        reportInfo: ReportInfo?,
    ) : View.OnClickListener {
        private val reportInfo: ReportInfo?

        init {
            this.reportInfo = reportInfo
        }

        override fun onClick(item: View) {
            if (item == view) {
                // onCallbackId was checked non-null in bindCallbackClick before this listener was
                // set. The !! depends on info not clearing it afterwards.
                info.onCallbackId!!.onClick(callbackId)

                // 点击埋点
                ReportUtils.report(reportInfo)
            }
        }
    }
}
