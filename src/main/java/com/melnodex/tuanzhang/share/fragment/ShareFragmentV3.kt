/*
 * Hosts the share screen. It reads goodsId, duoGroupId and shareExt from its arguments, passes
 * them to a WXShareView and starts presenter requests whose results it forwards unchanged to that
 * view. onCreateView must run initView before initArguments, because initArguments uses
 * mWxShareView. initArguments creates the presenter before loadData uses it. Every non-null Job
 * returned is kept and cancelled in onDestroy, and EventTracker reports are sent on start, back
 * and stop.
 */
package com.melnodex.tuanzhang.share.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.share.R
import com.melnodex.tuanzhang.share.bean.GenerateImageResponse
import com.melnodex.tuanzhang.share.bean.GenerateQrCodeUrlResponse
import com.melnodex.tuanzhang.share.bean.GenerateRedUrlResponse
import com.melnodex.tuanzhang.share.bean.GenerateSpGoodsImageResponse
import com.melnodex.tuanzhang.share.bean.GenerateUrlResponse
import com.melnodex.tuanzhang.share.bean.GroupForShareResponse
import com.melnodex.tuanzhang.share.contract.ShareContract
import com.melnodex.tuanzhang.share.presenter.impl.WXSharePresenterImplV3
import com.melnodex.tuanzhang.share.view.WXShareView
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.lifecycle2.ClickThrottle
import com.valdanor.tracking.EventTracker
import kotlinx.coroutines.Job

class ShareFragmentV3 : BaseFragment(), ShareContract.View2 {
    /**
     * Typed as the contract, yet loadData casts it to WXSharePresenterImplV3 to reach methods the
     * contract lacks.
     */
    private var presenter: ShareContract.Presenter? = null

    // 保存 Job 引用，用于取消请求
    private val jobs: MutableList<Job> = mutableListOf()


    /**
     * Stays null until initArguments; a non-null value is the condition for starting the goods
     * requests.
     */
    private var shareExt: Map<String, String>? = null
    private lateinit var rootView: View
    private lateinit var mViewBack: View
    private lateinit var mWxShareView: WXShareView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        initView(inflater, container)
        initArguments()
        initBackButton()
        // The base class wraps the inflated view in its status-bar layout before it is returned.
        return attachToStatusBarBackgroundLayout(rootView)
    }

    private fun initView(inflater: LayoutInflater, container: ViewGroup?) {
        rootView = inflater.inflate(R.layout.fragmentShare, container, false)
        mViewBack = rootView.findViewById(R.id.view_back)
        mWxShareView = rootView.findViewById(R.id.wx_share_view)
    }

    private fun initBackButton() {
        mViewBack.setOnClickListener { v: View? ->
            if (ClickThrottle.isThrottled()) return@setOnClickListener
            EventTracker.create().withPageSn("12257").withOp("epv").withSubOp("back")
                .report()
            activity?.finish()
        }
    }

    companion object{

    }

    private fun initArguments() {
        // Without arguments the activity finishes and no presenter is created, so loadData never
        // runs.
        if (arguments == null) {
            activity?.finish()
            return
        }
        presenter = WXSharePresenterImplV3(this, context)
        val arguments = arguments as Bundle
        // -1 is the default that marks a missing id for both goodsId and duoGroupId.
        val goodsId = arguments.getLong("goodsId", -1)
        val duoGroupId = arguments.getLong("duoGroupId", -1)
        shareExt =
            arguments.getSerializable("shareExt") as Map<String, String>?
        //外部参数异常退出
        if (goodsId == -1L || shareExt == null) {
            // finish does not return from this method. With goodsId -1 and a non-null shareExt,
            // setupShare and loadData still run with -1.
            activity?.finish()
        }
        if (shareExt != null) mWxShareView.setupShare(
            this, goodsId, duoGroupId, shareExt!!
        )
        loadData(duoGroupId, goodsId)
    }

    private fun loadData(duoGroupId: Long, goodsId: Long) {
        // The group request depends only on duoGroupId and runs even when shareExt is missing.
        if (duoGroupId != -1L) {
            val requestJob =
                (presenter as WXSharePresenterImplV3).requestGroup(duoGroupId)
            if (requestJob != null) {
                jobs.add(requestJob)
            }
        }
        // Returning here skips all four goods requests below when no extension map was passed.
        if (shareExt == null) {
            return
        }
        Logger2.info("ShareFragmentV3", "initData mGoodsId$goodsId")
        if (shareExt != null) {
            val loadJob = (presenter as WXSharePresenterImplV3).loadRedShare(
                goodsId,
                shareExt!!
            )
            if (loadJob != null) {
                jobs.add(loadJob)
            }
        }
        if (shareExt != null) {
            val loadJob =
                (presenter as WXSharePresenterImplV3).loadQrCode(goodsId, shareExt!!)
            if (loadJob != null) {
                jobs.add(loadJob)
            }
        }
        if (shareExt != null) {
            // The string "share_friend" is passed through to loadShareLink as given.
            val loadJob = (presenter as WXSharePresenterImplV3).loadShareLink(
                goodsId, "share_friend", shareExt!!
            )
            if (loadJob != null) {
                jobs.add(loadJob)
            }
        }
        if (shareExt != null) {
            val loadJob =
                (presenter as WXSharePresenterImplV3).loadSpGoodsImage(
                    goodsId,
                    shareExt!!
                )
            if (loadJob != null) {
                jobs.add(loadJob)
            }
        }

    }

    override fun getName(): String {
        return "ShareFragmentV3"
    }

    /**
     * Each show method hands its result bean to mWxShareView unchanged.
     */
    override fun showGroupShare(resultBean: GroupForShareResponse.ResultBean) {
        mWxShareView.showGroupShare(resultBean)
    }

    override fun showGroupShare(resultBean: GenerateUrlResponse.ResultBean) {
        mWxShareView.showGroupShare(resultBean)
    }

    override fun showGroupShare(bean: GenerateRedUrlResponse.ResultBean) {
        mWxShareView.showGroupShare(bean)
    }

    override fun showGroupShare(bean: GenerateImageResponse.ResultBean) {
        mWxShareView.showGroupShare(bean)
    }

    override fun showGroupShare(bean: GenerateSpGoodsImageResponse.ResultBean) {
        mWxShareView.showGroupShare(bean)
    }

    override fun showLoading() {
        mWxShareView.showLoading()
    }

    override fun hideLoading() {
        mWxShareView.hideLoading()
    }

    override fun showGroupShare(bean: GenerateQrCodeUrlResponse.ResultBean) {
        mWxShareView.showGroupShare(bean)
    }

    override fun showError() {
        mWxShareView.showError()
    }

    override fun onStart() {
        super.onStart()

        EventTracker.create().withPageSn("12257").withOp("pv").report()
    }

    override fun onBackPressed(): Boolean {
        // With two or more child entries the top one is popped; otherwise a back event is reported
        // and the activity finishes. Both paths return true, so the back press counts as handled.
        return if (childFragmentManager.backStackEntryCount > 1) {
            childFragmentManager.popBackStack()
            true
        } else {
            EventTracker.create().withPageSn("12257").withOp("epv").withSubOp("back")
                .report()
            activity?.finish()
            true
        }
    }

    override fun onStop() {
        // The leave event is reported before the base class handles onStop.
        EventTracker.create().withPageSn("12257").withOp("epv").withSubOp("leave")
            .report()
        super.onStop()
    }


    override fun onDestroy() {
        // 取消所有请求
        jobs.forEach {
            it.cancel()
        }
        super.onDestroy()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // context!! relies on the fragment being attached, which holds during onActivityCreated;
        // the colour comes from the statusBarBackground resource.
        setStatusBarBackgroundColor(
            ContextCompat.getColor(
                context!!, R.color.statusBarBackground
            )
        )
        setStatusBarForegroundColor(false)
    }

}
