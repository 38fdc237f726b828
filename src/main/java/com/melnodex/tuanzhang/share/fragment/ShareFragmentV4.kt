/*
 * Hosts a share page for one goods item, reading the goods and group ids plus an extension map
 * from the router arguments and closing the activity when they are unusable. In onActivityCreated
 * it builds the goods, text, unlike, image and channel managers over the inflated view and then
 * starts the presenter requests, keeping each returned Job in pendingJobs. The presenter reports
 * results through the show* callbacks, which hand them to the managers only while the fragment is
 * still added. After every pending job finishes, the image manager is told the data is ready, and
 * onDestroy cancels any jobs still running.
 */
package com.melnodex.tuanzhang.share.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.jsapi.newShareGoods.JSApiNewShareGoods
import com.melnodex.tuanzhang.share.R
import com.melnodex.tuanzhang.share.bean.CheckItem
import com.melnodex.tuanzhang.share.bean.GenerateImageResponse
import com.melnodex.tuanzhang.share.bean.GenerateQrCodeUrlResponse
import com.melnodex.tuanzhang.share.bean.GenerateRedUrlResponse
import com.melnodex.tuanzhang.share.bean.GenerateSpGoodsImageResponse
import com.melnodex.tuanzhang.share.bean.GenerateUrlResponse
import com.melnodex.tuanzhang.share.bean.GroupForShareResponse
import com.melnodex.tuanzhang.share.contract.ShareContract
import com.melnodex.tuanzhang.share.presenter.impl.WXSharePresenterImplV3
import com.melnodex.tuanzhang.share.view.ShareGradientDrawable
import com.melnodex.tuanzhang.share.view.channel.ShareChannelPanel
import com.melnodex.tuanzhang.share.view.goods.ShareGoodsManager
import com.melnodex.tuanzhang.share.view.image.ShareImageManager
import com.melnodex.tuanzhang.share.view.shareText.ShareTextManager
import com.melnodex.tuanzhang.share.view.unlike.ShareUnlikeManager
import com.melnodex.tuanzhang.webframe.helper.WeakCallbackRegistry
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.lifecycle2.ClickThrottle
import com.valdanor.pinduoduo.lifecycle2.LifecycleUtils
import com.valdanor.tracking.EventTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ShareFragmentV4 : BaseFragment(), ShareContract.View2 {

    private lateinit var rootView: View
    private lateinit var backView: View
    private lateinit var backBtnView: ImageView
    private lateinit var titleView: TextView
    private lateinit var titleDividerView: View
    private lateinit var titleContainer: View
    private lateinit var scrollView: NestedScrollView
    private lateinit var presenter: ShareContract.Presenter
    private lateinit var shareGoodsManager: ShareGoodsManager
    private lateinit var shareTextManager: ShareTextManager
    private lateinit var shareImageManager: ShareImageManager
    private lateinit var shareExtraManager: ShareUnlikeManager
    private lateinit var shareChannelManager: ShareChannelPanel
    /**
     * Stays -1 when the router params lack "goodsId", and parseArguments then finishes the
     * activity.
     */
    var goodsId: Long = 0
        private set
    /**
     * A value of -1 means the key was absent, and loadData then skips the group request.
     */
    var duoGroupId: Long = 0
        private set
    private var shareExt: Map<String, String>? = null
    private var shareStopCallback: JSApiNewShareGoods.ShareOnStopCallback? = null

    /**
     * Starts at 0, which matches neither mode 1 nor mode 2, so the first updateHeaderStyle call
     * always applies a style.
     */
    private var headerMode: Int = 0
    /**
     * Highest material source seen in the last share-url result, or 0 when there were no images or
     * videos.
     */
    var maxMaterialSource: Int = 0
        private set

    /**
     * Collects the Jobs started by loadData so one coroutine can wait on all of them and onDestroy
     * can cancel them.
     */
    private val pendingJobs = ArrayList<Job>(0)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs before the presenter is built, so goodsId, duoGroupId and shareExt are already set
        // when requests start.
        parseArguments()
        presenter = WXSharePresenterImplV3(this, context)
    }

    private fun parseArguments() {
        // If there is no RouteRequest2 or no params, goodsId keeps 0 and shareExt stays null, so
        // the check below still finishes the activity.
        val extra = arguments?.getParcelable<RouteRequest2>("RouterParams")
        val params = extra?.params
        if (params != null) {
            goodsId = params.getLong("goodsId", -1)
            duoGroupId = params.getLong("duoGroupId", -1)
            shareExt = params.getSerializable("shareExt") as Map<String, String>?
            val callbackName = params.getString("share_callback")
            if (callbackName != null) {
                // The callback is taken from the registry by name and is later fired from onStop.
                shareStopCallback = WeakCallbackRegistry.takeShareStopCallback(callbackName)
            }
        }
        Logger2.info(name, "initPageInfo goods_id=$goodsId duo_group_id=$duoGroupId ext_map=$shareExt")
        // Both a missing goods id and a missing extension map make the page unusable, so the host
        // activity is closed.
        if (goodsId == -1L || shareExt == null) {
            activity?.finish()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // rootView and scrollView come from onCreateView, so the first header style is applied
        // before the managers exist.
        updateHeaderStyle()
        shareGoodsManager = ShareGoodsManager(this, rootView)
        shareTextManager = ShareTextManager(this, rootView)
        shareExtraManager = ShareUnlikeManager(this, rootView)
        shareImageManager = ShareImageManager(this, rootView, scrollView)
        shareChannelManager = ShareChannelPanel(this, rootView)
        // Called last so that every manager is ready when the presenter callbacks arrive.
        loadData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.app_share_fragment_share_v4, container, false)
        backView = rootView.findViewById(R.id.app_share_view_back)
        backBtnView = rootView.findViewById(R.id.app_share_iv_back)
        titleView = rootView.findViewById(R.id.app_share_title_text)
        titleDividerView = rootView.findViewById(R.id.app_share_title_divider)
        titleContainer = rootView.findViewById(R.id.app_share_title_background_holder)

        backView.setOnClickListener(View.OnClickListener {
            // Repeated taps inside the throttle window are dropped, so the back event is reported
            // only once.
            if (ClickThrottle.isThrottled()) {
                return@OnClickListener
            }
            EventTracker.create()
                    .withPageSn("12257")
                    .withOp("epv")
                    .withSubOp("back")
                    .report()
            onBackPressed()
        })
        scrollView = rootView.findViewById(R.id.app_share_scroll_container)
        // Scrolling both refreshes the image selector and re-checks whether the header should
        // switch modes.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, _, _, _ ->
            shareImageManager.refreshSelector(v!!)
            updateHeaderStyle()
        })

        return attachToStatusBarBackgroundLayout(rootView)
    }

    override fun onStart() {
        super.onStart()
        EventTracker.create()
                .withPageSn("12257")
                .withOp("pv")
                .report()
    }

    override fun onBackPressed(): Boolean {
        // With more than one child back-stack entry, back only pops the inner page; otherwise the
        // activity is closed. Either way, true is returned so the press counts as handled.
        if (childFragmentManager.backStackEntryCount > 1) {
            childFragmentManager.popBackStack()
        } else {
            EventTracker.create()
                    .withPageSn("12257")
                    .withOp("epv")
                    .withSubOp("back")
                    .report()
            activity?.finish()
        }
        return true
    }

    override fun onStop() {
        // The leave event is reported before super.onStop, and the share-stop callback runs after
        // it.
        EventTracker.create()
                .withPageSn("12257")
                .withOp("epv")
                .withSubOp("leave")
                .report()
        super.onStop()
        shareStopCallback?.onStop();
    }

    override fun getName(): String = "ShareFragmentV4"

    /**
     * 加载数据
     */
    private fun loadData() {
        // The group request exists only on the concrete V3 presenter, which is why the cast is
        // needed.
        if (duoGroupId != -1L) {
            val job = (presenter as WXSharePresenterImplV3).requestGroupWithRoutines(duoGroupId);
            job?.let { pendingJobs.add(it) }
        }

        // Without an extension map none of the four share requests start, and the waiting
        // coroutine below is never launched.
        val extMap = shareExt ?: return
        Logger2.info(name, "initData mGoodsId" + goodsId)
        var job = presenter.requestRedUrlWithRoutines(goodsId, extMap)
        job?.let { pendingJobs.add(it) }
        job = presenter.requestQrCodeUrlWithRoutines(goodsId, extMap)
        job?.let { pendingJobs.add(it) }
        job = presenter.requestQrCodeImageWithRoutines(goodsId, "share_friend", extMap)
        job?.let { pendingJobs.add(it) }
        job = presenter.requestUrlWithRoutines(goodsId, extMap)
        job?.let { pendingJobs.add(it) }

        // Wait for all requests to finish before notifying the image manager
        GlobalScope.launch(Dispatchers.Main) {
            // join suspends on the main dispatcher without blocking it, and a cancelled job also
            // completes the join.
            pendingJobs.forEach {
                it.join()
            }
            // The fragment may be gone by the time the last job ends, for example after onDestroy
            // cancelled the jobs, so onDataReady runs only while it is still added.
            if (LifecycleUtils.isFragmentAdded(this@ShareFragmentV4)) {
                shareImageManager.onDataReady()
            }
        }
    }

    /**
     * 获取拼单分享
     */
    override fun showGroupShare(bean: GroupForShareResponse.ResultBean?) {
        // Every show* callback returns early once the fragment is detached, so no manager touches
        // views after that.
        if (!LifecycleUtils.isFragmentAdded(this)) {
            return
        }
        shareGoodsManager.updateGroup(bean)
    }

    /**
     * 获取分享链接
     */
    override fun showShareUrl(bean: GenerateUrlResponse.ResultBean?) {
        if (!LifecycleUtils.isFragmentAdded(this)) {
            return
        }
        Logger2.info(name, "requestUrlSuccess")
        val materialInfo = bean?.materialInfo
        // maxBy gives null for an empty or missing list, and the elvis operator turns that into 0.
        // For example, image sources 1 and 3 with video source 2 give 3.
        val imgSource = materialInfo?.imageVOList?.maxBy { it.source }?.source
                ?: 0
        val videoSource = materialInfo?.videoVoList?.maxBy { it.source }
                ?.source ?: 0
        maxMaterialSource = Math.max(imgSource, videoSource)
        shareGoodsManager.updateGoods(bean)

        // A null bean still reaches updateGoods above, but the text, channel and image managers
        // are updated only for a non-null result.
        bean?.let {
            shareTextManager.bindResult(it)
            shareChannelManager.show()
            shareImageManager.setUrlResult(it)
        }
    }

    /**
     * 获取红包链接
     */
    override fun showRedUrl(bean: GenerateRedUrlResponse.ResultBean?) {
        if (!LifecycleUtils.isFragmentAdded(this)) {
            return
        }
        Logger2.info(name, "requestRedUrlSuccess")
        // Only a non-null short URL is passed on, so a missing one leaves the text manager as it
        // was.
        bean?.shortUrl?.let { shareTextManager.setShortRedUrl(it) }
    }

    /**
     * 获取二维码
     */
    override fun showQrCodeImage(bean: GenerateImageResponse.ResultBean?) {
        if (!LifecycleUtils.isFragmentAdded(this)) {
            return
        }
        Logger2.info(name, "requestQrCodeImageSuccess")

        bean?.let {
            shareImageManager.setImageResult(it)
        }
    }

    override fun showSpGoodsImage(bean: GenerateSpGoodsImageResponse.ResultBean?) {
        if (!LifecycleUtils.isFragmentAdded(this)) {
            return
        }
        Logger2.info(name, "requestQrCodeUrlSuccess")
        bean?.let {
            shareImageManager.setSpGoodsImageResult(it)
        }
    }

    /**
     * 获取二维码链接
     */
    override fun showQrCodeUrl(bean: GenerateQrCodeUrlResponse.ResultBean?) {
        if (!LifecycleUtils.isFragmentAdded(this)) {
            return
        }
        Logger2.info(name, "requestQrCodeUrlSuccess")

        bean?.let {
            shareImageManager.setQrCodeResult(it)
        }
    }

    override fun showLoading() {
        Logger2.info(name, "requestQrCodeImageFail")
    }

    override fun hideLoading() {
        Logger2.info(name, "requestSpGoodsImageFail")
    }

    override fun showError() {
        Logger2.info(name, "requestQrCodeUrlFail")
    }

    /**
     * 更新头部样式，黑色沉浸式到正常模式
     */
    private fun updateHeaderStyle() {
        // Mode 1 applies below the scroll threshold and mode 2 at or beyond it. For example,
        // scrollY 0 gives mode 1.
        val mode = if (scrollView.scrollY >= scrollThreshold) 2 else 1
        // Leaves the views alone when the mode has not changed, so the header is restyled only
        // when the threshold is crossed.
        if (headerMode == mode) {
            return
        }
        when (mode) {
            1 -> {
                // Mode 1 uses the share status-bar color, a gradient background, the light back
                // icon and a hidden divider.
                setStatusBarBackgroundColor(ContextCompat.getColor(activity!!, R.color.app_share_status_bar_color))
                setStatusBarForegroundColor(true)
                rootView.background = ShareGradientDrawable(activity!!)
                backBtnView.setImageResource(R.drawable.app_share_ic_back_light)
                titleView.setTextColor(-0x1)
                titleDividerView.visibility = View.INVISIBLE
                titleContainer.setBackgroundColor(Color.TRANSPARENT)
            }
            2 -> {
                // Mode 2 uses a white status bar and title bar, a flat background, the dark back
                // icon and a visible divider.
                setStatusBarBackgroundColor(Color.WHITE)
                setStatusBarForegroundColor(false)
                rootView.setBackgroundColor(Color.parseColor("#F4F4F4"))
                backBtnView.setImageResource(R.drawable.app_share_ic_back_dark)
                titleView.setTextColor(Color.parseColor("#151516"))
                titleDividerView.visibility = View.VISIBLE
                titleContainer.setBackgroundColor(Color.WHITE)
            }
        }
        headerMode = mode
    }

    /**
     * Gives an empty string when the text manager has no selected text.
     */
    val shareText: String
        get() = shareTextManager.selectedText ?: ""

    /**
     * Delegates to the image manager on each read, so it must be used only after onActivityCreated
     * has created that manager.
     */
    val checkItems: List<CheckItem>
        get() = shareImageManager.getCheckItems()

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Cancels the requests that are still running, which also ends the waiting coroutine
        // started in loadData.
        pendingJobs.forEach {
            it.cancel()
        }
        super.onDestroy()
    }

    companion object {
        /**
         * 120dp converted once into pixels for the current screen; updateHeaderStyle compares
         * scrollY against this value.
         */
        private val scrollThreshold = ScreenUtil.dpToPx(120.0f)
    }
}
