/*
 * Small dialog with two clickable views: one opens the WeChat app through WeChatOpenApiClient and
 * then dismisses, and the other only dismisses. Views are looked up in onCreateView and the
 * listeners are attached in onActivityCreated, so clicks are live only after both have run.
 */
package com.melnodex.tuanzhang.share.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.melnodex.tuanzhang.base.wechat.WeChatOpenApiClient
import com.melnodex.tuanzhang.share.R
import com.valdanor.pinduoduo.lifecycle2.ClickThrottle

class ShareGuideDialog : DialogFragment(), View.OnClickListener {
    private lateinit var mTvOpenWechat: TextView
    private lateinit var mViewClose: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_share_guide, container)
        view.visibility = View.VISIBLE
        mTvOpenWechat = view.findViewById(R.id.tv_open_wechat)
        mViewClose = view.findViewById(R.id.view_close)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mViewClose.setOnClickListener(this)
        mTvOpenWechat.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // A click is ignored while ClickThrottle.isThrottled() returns true, which keeps a double
        // tap from running the action twice.
        if (ClickThrottle.isThrottled()) return

        val id = v.id
        // The two ids are checked separately, and each branch ends in dismiss(); openWechat runs
        // before the dismissal.
        if (id == R.id.tv_open_wechat) {
            openWechat()
            dismiss()
        }
        if (id == R.id.view_close) {
            dismiss()
        }
    }

    private fun openWechat() {
        WeChatOpenApiClient.getInstance().openWeChatApp()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
