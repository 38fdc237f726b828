/*
 * Turns two identity-verification error codes into dialogs. handleErrorCode first checks that the
 * context is alive, then shows one of two dialogs: a prompt that opens the verification web page,
 * or a notice that verification is in progress.
 */
package com.melnodex.tuanzhang.base.http

import android.content.Context
import android.content.DialogInterface
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.base_widget.dialog.IconDialog
import com.melnodex.tuanzhang.network.host.HostConfig
import com.valdanor.logger.Logger2
import com.valdanor.merchant.common.R
import com.valdanor.pinduoduo.lifecycle2.LifecycleUtils

/**
 * 实名认证错误码处理
 */
class HttpErrorHandler {
    companion object

    private val needAuthCode = 54010
    private val isAuthingCode = 54012

    fun handleErrorCode(context: Context?, code: Int){
        // Returns before any dialog is built, so nothing is shown on a context that the lifecycle
        // check rejects.
        if (!LifecycleUtils.isContextAlive(context)) {
            return
        }
        // Only 54010 and 54012 match; any other code falls through with no dialog and no log.
        when (code) {
            // The !! throws if a null context ever gets past the liveness check.
            needAuthCode ->
                showNeedAuthDialog(context!!)
            isAuthingCode ->
                showIsAuthingDialog(context!!)
        }
    }

    /**
     * Shows the in-progress notice; its positive listener only dismisses the dialog, and the
     * positive button is given false for visibility.
     */
    private fun showIsAuthingDialog(context: Context) {
        Logger2.info("ErrorHandler", "showIsAuthingDialog")
        IconDialog.IconDialogBuilder(context)
            .setTitle(context.getString(R.string.auth_dialog_title))
            .setMessage(context.getString(R.string.auth_verifying_message))
            .setPositiveText(context.getString(R.string.auth_verifying_confirm))
            .setTitleBold()
            .setNegativeBold()
            .setPositiveListener({ dialog: DialogInterface, which: Int -> dialog.dismiss() })
            .setPositiveVisible(false)
            .show()
    }

    private fun showNeedAuthDialog(context: Context) {
        Logger2.info("ErrorHandler", "showNeedAuthDialog")
        IconDialog.IconDialogBuilder(context)
            .setTitle(context.getString(R.string.auth_dialog_title))
            .setMessage(context.getString(R.string.auth_required_message))
            .setPositiveText(context.getString(R.string.auth_required_positive))
            .setTitleBold()
            .setNegativeBold()
            .setPositiveListener({ dialog: DialogInterface, which: Int ->
                val h5Url = (HostConfig.getInstance().h5Url + "/duo_auth_identity.html")
                // Opens a "web" route with no params, whose URL is the configured H5 host plus
                // /duo_auth_identity.html; the dialog is dismissed only after the page is started.
                Router2.startPage(context, RouteRequest2("web", null, h5Url))
                dialog.dismiss()
            })
            .setNegativeText(context.getString(R.string.auth_required_negative))
            .show()
    }
}
