/*
 * Shows an activity image in a dialog whose only tappable part is a rectangle given by the popup
 * data. The static show call validates the sizes, waits a second, downloads the image off the main
 * thread, and only then creates the fragment, passing in the data and the ready drawable through
 * setPopupData. The fragment checks that data in onCreate and again when binding, sizes the image,
 * converts the touch rectangle from dp to pixels, and reports one exposure event. A tap that
 * starts and ends inside the rectangle reports a click, acts on it, and dismisses the dialog.
 */
package com.valdanor.melnodex.app_popup.popup

import android.annotation.SuppressLint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.valdanor.melnodex.app_popup.PopupResourceIds
import com.valdanor.melnodex.app_popup.entity.PopupWindowResp.Result
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.lifecycle2.ActivityTracker
import com.valdanor.tracking.EventTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 活动大图弹窗
 *
 */
class CommonImageDialog : DialogFragment() {

    companion object {

        /**
         * 下载大图并展示弹窗
         */
        fun show(data: Result) {
            // A non-positive image height or touch width or height leaves nothing to show or
            // nothing to tap, so the popup is dropped silently. Touch left and top may be 0.
            if (data.largeImageHeight <= 0 ||
                data.largeImageTouchAreaWidth <= 0 ||
                data.largeImageTouchAreaHeight <= 0
            ) {
                return
            }

            // Only the current top activity is used, and only if it is a FragmentActivity, since
            // the dialog needs its support FragmentManager.
            val activity = ActivityTracker.getInstance().topActivity as? FragmentActivity
            if (activity == null || activity.isDestroyed) {
                return
            }

            // lifecycleScope is cancelled when the activity is destroyed, and that also cancels
            // the pending delay and the download.
            activity.lifecycleScope.launch {
                // 延迟1秒
                delay(1000)

                // 下载主要图片
                val imageUrl = data.largeImageUrl
                // Glide's submit().get() blocks until the image is ready, hence the IO dispatcher.
                // Any failure is logged and becomes null, so no popup is shown.
                val imageResult = withContext(Dispatchers.IO) {
                    try {
                        Glide.with(activity)
                            .load(imageUrl)
                            .submit()
                            .get()
                    } catch (e: Exception) {
                        Logger2.error("CommonImageDialog", "load image $imageUrl failed: $e")
                        null
                    }
                }

                if (imageResult == null) {
                    Logger2.info("CommonImageDialog", "image $imageUrl is null")
                    return@launch
                }
                // The activity may have been destroyed during the delay and the download, so its
                // state is checked again before any fragment work.
                if (activity.isDestroyed) {
                    Logger2.error("CommonImageDialog", "context isDestroyed")
                    return@launch
                }

                val fm = activity.supportFragmentManager
                // Showing a DialogFragment after the activity has saved its state would throw, so
                // the popup is skipped rather than postponed.
                if (fm.isStateSaved) {
                    Logger2.error("CommonImageDialog", "fm isStateSaved")
                    return@launch
                }
                // 创建并展示
                val dialog = CommonImageDialog()
                dialog.setPopupData(data, imageResult)
                val tag = "common_image_dialog:$imageUrl"
                dialog.show(activity.supportFragmentManager, tag)
                Logger2.info("CommonImageDialog", "showDialog $imageUrl")
            }
        }
    }

    /**
     * These fields are set only through setPopupData before show and are not kept in the
     * fragment's arguments. A fragment recreated by the system therefore finds them null and
     * dismisses itself.
     */
    private var popupResult: Result? = null
    private var imageDrawable: Drawable? = null

    private lateinit var mainImageView: ImageView
    private lateinit var closeBtn: View

    /**
     * The tappable rectangle in the image view's pixel coordinates, filled in by bindView.
     */
    private val touchArea = Rect()

    fun setPopupData(result: Result, drawable: Drawable) {
        popupResult = result
        imageDrawable = drawable
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is created, which is why it is called in onCreate.
        this.setStyle(STYLE_NO_TITLE, PopupResourceIds.StyleRes.common_image_dialog_style)
        if (popupResult == null || imageDrawable == null) {
            this.dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(PopupResourceIds.LayoutRes.common_image_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainImageView = view.findViewById(PopupResourceIds.IdRes.popup_dialog_main_image)
        closeBtn = view.findViewById(PopupResourceIds.IdRes.popup_dialog_image_close)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Binding waits until this point, after onViewCreated has looked up both views that
        // bindView uses.
        bindView()
    }

    private fun bindView() {
        // 参数校验
        val result = popupResult
        val drawable = imageDrawable
        if (result == null || drawable == null) {
            Logger2.error("CommonImageDialog", "invalid data data=$result mainImage=$drawable")
            this.dismiss()
            return
        }

        // 设置大图高度
        mainImageView.layoutParams.height = ScreenUtil.dpToPx(result.largeImageHeight)

        // 点击区域
        val areaLeft = ScreenUtil.dpToPx(result.largeImageTouchAreaLeft)
        // Width and height are converted separately and added to the converted left and top. For
        // example, left 20 dp with width 100 dp gives a right edge of dpToPx(20) + dpToPx(100)
        // pixels.
        val areaTop = ScreenUtil.dpToPx(result.largeImageTouchAreaTop)
        val areaRight = areaLeft + ScreenUtil.dpToPx(result.largeImageTouchAreaWidth)
        val areaBottom = areaTop + ScreenUtil.dpToPx(result.largeImageTouchAreaHeight)
        touchArea.set(areaLeft, areaTop, areaRight, areaBottom)

        // 设置图片
        mainImageView.setImageDrawable(drawable)

        // 关闭按钮
        closeBtn.setOnClickListener {
            Logger2.info("CommonImageDialog", "clickClose")
            this.dismiss()
        }

        // 处理点击事件
        val onTouchListener = object : View.OnTouchListener {

            // Records whether the current gesture began inside touchArea, so a press that slides
            // in from outside does not count as a click.
            private var downInside = false

            private var upInside = false

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downInside = touchArea.contains(event.x.toInt(), event.y.toInt())
                    }
                    MotionEvent.ACTION_UP -> {
                        upInside = touchArea.contains(event.x.toInt(), event.y.toInt())
                        if (downInside && upInside) {
                            // 点击上报
                            EventTracker.create()
                                .withPageSn("109433")
                                .withOp("click")
                                .withPageElSn("6512089")
                                .report()

                            // 点击弹窗
                            onConfirmClicked(result)
                            this@CommonImageDialog.dismiss()
                        }
                    }
                }
                // Returning true consumes every event, so the listener keeps receiving the gesture
                // through ACTION_UP and the image view does no other touch handling.
                return true
            }
        }
        mainImageView.setOnTouchListener(onTouchListener)

        // 曝光上报
        EventTracker.create()
            .withPageSn("109433")
            .withOp("impr")
            .withPageElSn("6512089")
            .report()
    }

    /**
     * Eligible users are routed to the web page at jumpUrl, and nothing happens when that URL is
     * null or empty. Other users see the server's reason text, or a built-in fallback when it is
     * null.
     */
    private fun onConfirmClicked(result: Result) {
        // 点击参与
        Logger2.info("CommonImageDialog", "clickConfirm canAttend=${result.canAttendActivity}")
        if (result.canAttendActivity) {
            // 满足条件，跳转页面
            val jumpUrl = result.jumpUrl
            Logger2.info("CommonImageDialog", "jumpUrl $jumpUrl")
            if (!jumpUrl.isNullOrEmpty()) {
                Router2.startPage(context!!, RouteRequest2("web", null, jumpUrl))
            }
        } else {
            // 不满足条件，弹Toast
            ToastUtil.show(result.canNotAttendActivityContent ?: "无法参加活动")
        }
    }
}
