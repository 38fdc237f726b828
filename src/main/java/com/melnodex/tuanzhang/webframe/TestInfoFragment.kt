/*
 * Debug screen that shows the current uid and pddId, with the status bar hidden and a back icon
 * that calls onBackPressed. When InitManager is ready or the "white_list" flow control is on,
 * tapping the info text routes to "test_user" and the upload button sends today's logs. Otherwise
 * the upload button is hidden and the text has no click action.
 */
package com.melnodex.tuanzhang.webframe

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.melnodex.api.LogHelper
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.valdanor.core.ab.AbTestManager
import com.valdanor.pinduoduo.basekit.util2.DateUtil
import com.valdanor.pinduoduo.startup.InitManager

class TestInfoFragment : BaseFragment() {

    override fun getName(): String = "TestInfoFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(WebFrameResources.LayoutRes.fragment_test_info, container, false)
        // The inflated layout is wrapped in a status-bar background layout, and the wrapper is
        // returned, so later requireView lookups search through it.
        return attachToStatusBarBackgroundLayout(root)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setStatusBarVisibility(false)
        val infoTV = requireView().findViewById<TextView>(WebFrameResources.IdRes.tvUserInfo)
        // Both ids are read once when the view is created, so the text does not follow later
        // changes.
        infoTV.text = "uid:${PddApp.get().getUid()}\npddId:${PddApp.get().getPddId()}"

        val backButton = requireView().findViewById<ImageView>(WebFrameResources.IdRes.ivBack)
        backButton.setOnClickListener {
            onBackPressed()
        }

        // Example: not ready and flag off hides the button. Being ready, or the flag on, enables
        // both click actions.
        if (!InitManager.isReady() && !AbTestManager.getInstance().isFlowControl("white_list", false)) {
            requireView().findViewById<Button>(WebFrameResources.IdRes.btnUploadLog).apply {
                visibility = View.GONE
            }
        } else {
            requireView().findViewById<TextView>(WebFrameResources.IdRes.tvUserInfo).apply {
                setOnClickListener {
                    Router2.startPage(this@TestInfoFragment, RouteRequest2("test_user"))
                }
            }
            requireView().findViewById<Button>(WebFrameResources.IdRes.btnUploadLog).apply {
                setOnClickListener {
                    // The first argument is the current date formatted as yyyy-MM-dd.
                    LogHelper.uploadLog(DateUtil.formatTime(System.currentTimeMillis(), "yyyy-MM-dd"), "")
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
