/*
 * Bottom sheet offering three actions on a list of image paths and a share text: save the images
 * to the album, share them to a WeChat chat, or share the first image to the WeChat timeline. The
 * paths and the text come from the arguments bundle, which is read in onActivityCreated before the
 * views are bound and the click listener is attached. Every action first copies the share text to
 * the clipboard. Saving runs on a background group task and then posts back to the main thread,
 * where the sheet is dismissed and either an open-WeChat prompt or a failure toast is shown. The
 * timeline share loads a bitmap on Dispatchers.IO and hands it to ShareManager.
 */
package com.melnodex.tuanzhang.share.view

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.base.storage.ImageUtils
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.base_widget.dialog.IconDialog
import com.melnodex.tuanzhang.share.R
import com.melnodex.tuanzhang.share.manager.ShareManager
import com.melnodex.tuanzhang.share_api.ShareBean
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.executor.ThreadBiz
import com.valdanor.pinduoduo.executor.ThreadPoolManager
import com.valdanor.pinduoduo.lifecycle2.LifecycleUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import xmg.mobilebase.privacy.SensitiveApiGuard
import java.util.ArrayList
import java.util.concurrent.ExecutionException

/**
 * Bottom sheet for saving or sharing images. Context, activity launches and image loading go
 * through mFragment rather than this dialog, and each `!!` on its context throws once mFragment is
 * detached. A sheet the fragment manager recreates takes the parent fragment that shows it.
 */
class ShareDialog(fragment: Fragment? = null) : BottomSheetDialogFragment(), View.OnClickListener {
    /**
     * Resolved on first use: the constructor argument wins, otherwise requireParentFragment(),
     * which throws when this sheet has no parent fragment.
     */
    private val mFragment: Fragment by lazy { fragment ?: requireParentFragment() }
    private lateinit var mView: View
    private lateinit var mSaveImgs: LinearLayout
    private lateinit var mShareWxFriend: LinearLayout
    private lateinit var mShareWxTimeLine: LinearLayout

    /**
     * Filled only by readArguments; both stay null when the sheet has no arguments bundle.
     */
    private var sharedText: String? = null
    private var imgList: List<String>? = null

    companion object {
        private const val TAG = "ShareDialogV1"
        /**
         * Key the caller must use for the ArrayList<String> of image paths; ARGUMENT_SHARE_TEXT
         * below is the key for the clipboard text.
         */
        private const val ARGUMENT_IMG_LIST = "IMG_LIST"
        private const val ARGUMENT_SHARE_TEXT = "SHARED_TEXT"

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.dialog_share, container, false)
        return mView
    }

    /**
     * Order matters: bindViews needs the mView inflated in onCreateView, and setListeners needs
     * the views that bindViews assigns.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        readArguments()
        bindViews()
        setListeners()
    }

    private fun readArguments() {
        arguments?.let {
            // A missing text key yields "" and a missing list yields an empty list, so both are
            // non-null once arguments exist.
            sharedText = it.getString(ARGUMENT_SHARE_TEXT, "")
            imgList = it.getStringArrayList(ARGUMENT_IMG_LIST) ?: ArrayList()
        }
    }

    /**
     * The two share buttons dismiss at once, while save keeps the sheet open until the background
     * work or the permission check finishes.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.save_imgs) {
            copyTextToClipboard()
            saveImages()
        } else if (view.id == R.id.share_wx_friend) {
            dismiss()
            copyTextToClipboard()
            if (isWechatInstalled()) {
                shareWxFriend()
            } else {
                ToastUtil.show(R.string.share_wechat_not_installed)
            }
        } else if (view.id == R.id.share_wx_timeline) {
            dismiss()
            copyTextToClipboard()
            if (isWechatInstalled()) {
                shareWxTimeLine()
            } else {
                ToastUtil.show(R.string.share_wechat_not_installed)
            }
        }
    }

    private fun bindViews() {
        mSaveImgs = mView.findViewById(R.id.save_imgs)
        mShareWxFriend = mView.findViewById(R.id.share_wx_friend)
        mShareWxTimeLine = mView.findViewById(R.id.share_wx_timeline)
    }

    private fun setListeners() {
        mSaveImgs.setOnClickListener(this)
        mShareWxFriend.setOnClickListener(this)
        mShareWxTimeLine.setOnClickListener(this)
    }

    private fun copyTextToClipboard() {
        val clipboardManager =
            SensitiveApiGuard.getSystemService(mFragment.context!!, Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is the share_text string; the clip body is sharedText.
        val clipData = ClipData.newPlainText(getString(R.string.share_text), sharedText)
        SensitiveApiGuard.setPrimaryClip(clipboardManager, clipData)
    }

    private fun showOpenWxDialog() {
        // This runs from a main-thread task posted after saving, so it skips the prompt when
        // mFragment is no longer added.
        if (!LifecycleUtils.isFragmentAdded(mFragment)) return
        val dialogBuilder =
            IconDialog.IconDialogBuilder(mFragment.context)
                .setIconResource(R.drawable.ic_share_wechat)
                .setPositiveText(mFragment.getString(R.string.share_wechat_open))
                .setNegativeText(mFragment.getString(R.string.cancel))
                .setTitle(mFragment.getString(R.string.share_wechat_open_title))
                .setMessage(mFragment.getString(R.string.share_wechat_open_content))
                .setCancelable(false)
                .setPositiveListener(DialogInterface.OnClickListener { dialog, which ->
                    try {
                        // Launch WeChat's main screen
                        val intent = Intent(Intent.ACTION_MAIN)
                        val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
                        intent.addCategory(Intent.CATEGORY_LAUNCHER)
                        // NEW_TASK starts the app in its own task rather than on top of this one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.component = cmp
                        mFragment.startActivity(intent)
                        // The prompt is dismissed only when the launch succeeds; on
                        // ActivityNotFoundException it stays open and a toast is shown.
                        dialog.dismiss()
                    } catch (activityNotFound: ActivityNotFoundException) {
                        ToastUtil.show(R.string.share_wechat_not_installed)
                    }
                })

        dialogBuilder.show()
    }

    private fun isWechatInstalled(): Boolean {
        try {
            // The lookup by package name with flags 0 either returns info or throws
            // NameNotFoundException, which maps to false.
            mFragment.context!!.packageManager.getPackageInfo("com.tencent.mm", 0)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    private fun saveImages() {
        // Checks with this sheet's own context, not mFragment's. Without the grant it never asks
        // for the permission; it dismisses and shows a toast.
        if (SensitiveApiGuard.checkPermissionCompat(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Logger2.info(TAG, "save image no permission")
            dismiss()
            ToastUtil.show(R.string.share_get_storage_permission)
            return
        }
        // The album write runs off the main thread; each outcome is posted back because dismiss
        // and the dialogs must run on the main thread.
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.HX, "ShareDialog#saveImgsV2", Runnable {
            val isSaveSuccess = ImageUtils.saveImagesToAlbum(context, imgList)
            Logger2.info(TAG, "finish save $isSaveSuccess")

            if (isSaveSuccess) {
                ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.HX, "ShareDialog#saveImgsV2#inner1", Runnable {
                    dismiss()
                    // On success the sheet closes, and then the user is offered to open WeChat to
                    // post the saved images.
                    showOpenWxDialog()
                })
            } else {
                ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.HX, "ShareDialog#saveImgsV2#inner2", Runnable {
                    dismiss()
                    ToastUtil.show(R.string.share_save_failed)
                })
            }
        })
    }

    private fun shareWxFriend() {
        ToastUtil.show(R.string.share_jump_wechat)
        // Every path in imgList goes to ShareManager.systemShare, unlike the timeline share, which
        // uses only the first image.
        ShareManager.systemShare(mFragment, imgList!!)
    }

    private fun shareWxTimeLine() {
        ToastUtil.show(R.string.share_jump_wechat)
        // Loading the first image as a bitmap blocks, so it runs off the main thread
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // submit().get() blocks until the bitmap is decoded, and load failures surface as
                // ExecutionException. Only imgList[0] is loaded.
                val bitmap = Glide.with(mFragment)
                    .asBitmap()
                    .load(imgList!![0])
                    .submit()
                    .get()
                val shareBean = ShareBean()
                shareBean.setImage(bitmap)
                // WXSceneTimeline selects the timeline scene for the request built from the
                // bitmap.
                ShareManager.shareUrlWithCallback(shareBean, SendMessageToWX.Req.WXSceneTimeline)
            } catch (executionException: ExecutionException) {
                ToastUtil.show(R.string.share_failed)
            } catch (interruptedException: InterruptedException) {
                ToastUtil.show(R.string.share_failed)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
