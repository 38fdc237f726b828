/*
 * Shows an activity popup on whichever activity is on top, built from a PopupWindowResp.Result.
 * show waits, picks the activity, inflates the layout and creates an AlertDialog, then passes it
 * to bindDialogContent. bindDialogContent fills the title, subtitle, image and button text and
 * wires the close and confirm clicks. The dialog is shown only after this binding. Both clicks
 * dismiss the dialog, and confirm may also open a web page or show a toast.
 */
package com.valdanor.melnodex.app_popup.popup

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.valdanor.logger.Logger2
import com.valdanor.melnodex.app_popup.R
import com.valdanor.melnodex.app_popup.entity.PopupWindowResp
import com.valdanor.pinduoduo.lifecycle2.ActivityTracker
import kotlinx.coroutines.delay

/**弹窗*/
object CommonActivityDialog {
    private const val TAG = "CommonImageDialog"
    /**通用的dialog弹窗*/
    suspend fun show(result: PopupWindowResp.Result) {
        // Suspends for 1.5 seconds before anything else, so the dialog goes onto whatever activity
        // is on top after the wait, not when show was called; if the calling coroutine is
        // cancelled during the wait, no dialog appears.
        delay(1500)
        // With no tracked activity, or one already destroyed, show returns silently and nothing is
        // logged.
        val topActivity = ActivityTracker.getInstance().topActivity ?: return
        if (topActivity.isDestroyed) return
        val view = LayoutInflater.from(topActivity).inflate(R.layout.app_popup_common_dialog, null, false)

        val dialog = AlertDialog.Builder(topActivity).setView(view).create()
        // A dialog without a window is logged and dropped without being shown.
        if (dialog?.window == null) {
            Logger2.info(TAG, "dialog.window=null")
            return
        }
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        bindDialogContent(topActivity, dialog, view, result)
        dialog.show()
        Logger2.info(TAG, "show")
    }

    private fun bindDialogContent(
        context: Context,
        dialog: Dialog,
        view: View,
        result: PopupWindowResp.Result
    ) {
        val tvTitle = view.findViewById<TextView>(R.id.app_popup_dialog_title)
        val tvSubTitle = view.findViewById<TextView>(R.id.app_popup_dialog_sub_title)
        val imgClose = view.findViewById<View>(R.id.app_popup_dialog_close)
        val ivCoupon = view.findViewById<ImageView>(R.id.app_popup_dialog_image)
        val tvClick = view.findViewById<TextView>(R.id.app_popup_dialog_confirm)

        tvTitle.text = result.title ?: ""
        tvSubTitle.text = result.subTitle ?: ""

        // The image is loaded only for a non-empty URL; otherwise the ImageView keeps what the
        // layout gives it.
        if (!result.imageUrl.isNullOrEmpty()) {
            Glide.with(context).load(result.imageUrl).into(ivCoupon)
        }

        // A null content falls back to 确定, but an empty string is kept and leaves the button
        // blank.
        tvClick.text = result.content ?: "确定"
        imgClose.setOnClickListener {
            Logger2.info(TAG, "clickClose")
            dialog.dismiss()
        }
        // When canAttendActivity is true and jumpUrl is non-empty, confirm opens the web route
        // with that URL. When it is true with no URL, confirm only closes. When it is false,
        // confirm shows a toast. In every case the dialog is dismissed afterwards.
        tvClick.setOnClickListener {
            Logger2.info(TAG, "clickConfirm canAttend=" + result.canAttendActivity)
            if (result.canAttendActivity) {
                val jumpUrl = result.jumpUrl
                if (!jumpUrl.isNullOrEmpty()) {
                    //参加活动
                    Router2.startPage(context, RouteRequest2("web", null, jumpUrl))
                }
            } else {
                ToastUtil.show("无法参加活动")
            }
            dialog.dismiss()
        }
    }
}
