/*
 * Shows a full-screen, horizontally paging viewer over images and videos passed in router
 * arguments. After the activity is created, it binds views, reads the MEDIA_LIST and POSITION
 * extras, then sets up the indicator, save button and RecyclerView. Scrolling publishes the first
 * visible page to a fragment-scoped PositionViewModel, which video holders observe to start or
 * pause themselves. The same page drives the "n/size" indicator and hides Save on videos. Save
 * loads the current image on an IO coroutine and writes it to the album on the main thread, and
 * pending jobs are cancelled in onDestroy.
 */
package com.melnodex.tuanzhang.app_photo.browser

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.app_photo.PhotoResources
import com.melnodex.tuanzhang.app_photo.viewmodel.PositionViewModel
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base.mediabrowser.MediaData
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.storage.AlbumUtil
import com.melnodex.tuanzhang.base.storage.DeviceUtils
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import com.valdanor.logger.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MediaBrowserFragment : BaseFragment() {

    private var mediaList: List<MediaData>?
    private var initialPosition: Int = 1
    private lateinit var recyclerView: RecyclerView
    private lateinit var jobs: MutableList<Job>
    private lateinit var rootView: View
    private lateinit var indicatorText: TextView
    private lateinit var saveText: TextView
    private lateinit var closeButton: ImageView
    /**
     * Last page published by the scroll listener; SaveClickListener reads it to pick the image to
     * save.
     */
    private var currentPosition: Int = 0

    /**
     * Created lazily and scoped to this fragment, so it is the same instance each holder gets from
     * ViewModelProvider(fragment).
     */
    private val viewModel by lazy {
        val viewModelProvider = ViewModelProvider(this, ViewModelProvider.NewInstanceFactory())
        viewModelProvider.get(PositionViewModel::class.java)
    }

    private var cachedViews: HashMap<Any, Any>? = null

    private companion object {
        const val TAG = "MediaBrowserFragment"
    }

    /**
     * Starts as an empty list; readArguments may replace it with the bundle's list, or with null
     * when MEDIA_LIST is absent.
     */
    init {
        mediaList = mutableListOf()
        jobs = mutableListOf()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(PhotoResources.PhotoLayoutIds.browserFragment, container, false).also {
            rootView = it
        }
        return attachToStatusBarBackgroundLayout(view)
    }

    private fun readArguments() {
        val routerParams = arguments?.getParcelable<RouteRequest2>("RouterParams")
        // Without router params the defaults stay: an empty list and position 1.
        val bundle = routerParams?.params ?: return
        mediaList = bundle.getParcelableArrayList("MEDIA_LIST")
        initialPosition = bundle.getInt("POSITION")
    }

    private fun bindViews() {
        indicatorText = rootView.findViewById(PhotoResources.PhotoIds.indicator)
        recyclerView = rootView.findViewById(PhotoResources.PhotoIds.list)
        saveText = rootView.findViewById(PhotoResources.PhotoIds.save)
        closeButton = rootView.findViewById(PhotoResources.PhotoIds.close)
        closeButton.setOnClickListener { onBackPressed() }
    }

    /**
     * bindViews must run before setupViews, which writes to the lateinit views, and readArguments
     * must run before setupRecycler so the adapter gets the passed list.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        bindViews()
        readArguments()
        setupViews()
    }

    private fun setupViews() {
        // 初始化指示器
        updateIndicator(initialPosition)

        updateSaveButton(initialPosition)

        // 配置 RecyclerView
        setupRecycler()

        saveText.setOnClickListener(SaveClickListener())
    }

    private fun setupRecycler() {
        val mLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = mLayoutManager
        mediaList?.let {
            recyclerView.adapter = MediaAdapter(it, this)  // 设置适配器
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // 关键代码：根据实际位置更新指示器
                val position = mLayoutManager.findFirstVisibleItemPosition()

                // onScrolled fires many times per drag, so only a change of first visible page is
                // passed on. The first page shown is published even when it is page 0, where
                // currentPosition starts, since nothing has been published yet.
                if (currentPosition == position && viewModel.getPosition().value == position) {
                    return
                }
                currentPosition = position
                updateIndicator(currentPosition)
                updateSaveButton(currentPosition)
                // Assigning value needs the main thread, where scroll callbacks arrive.
                viewModel.getPosition().value = currentPosition
            }
        })
        mLayoutManager.requestLayout()
        //Snapping for LinearLayoutManager
        val snapHelper = GravitySnapHelper(Gravity.START, true)
        snapHelper.attachToRecyclerView(recyclerView)
        // The layout after this jump calls onScrolled with dx and dy of 0, which publishes the
        // starting page to the holders.
        recyclerView.scrollToPosition(initialPosition)
    }

    fun updateIndicator(position: Int) {
        mediaList?.let {
            // 兼容首尾滚动溢出
            val adjusted = position + 1
            // Maps a 0-based index to a 1-based label clamped to the list, e.g. with 5 items, -1
            // shows 1/5 and 7 shows 5/5. An empty list is skipped, since coerceIn throws for the
            // range 1..0.
            if (it.isEmpty()) return@let
            val safePos = adjusted.coerceIn(1, it.size)
            indicatorText.text = "$safePos" + "/" + it.size
        }
    }

    private fun updateSaveButton(position: Int) {
        // Example: if item 2 is a video, paging to 2 hides Save; an out-of-range position counts
        // as an image and shows it.
        saveText.visibility = if (isVideoAt(position)) View.GONE else View.VISIBLE
    }

    private fun isVideoAt(position: Int): Boolean {
        return mediaList?.getOrNull(position)?.isVideo == true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops save jobs that are still running once the fragment is destroyed.
        jobs.forEach { if (it.isActive) it.cancel() }
        jobs.clear()
    }

    fun clearCachedViews() {
        cachedViews?.clear()
    }

    override fun getName(): String {
        return "MediaBrowserFragment"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

    private inner class SaveClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            // Uses the last page the scroll listener saw, and does nothing for a missing item or a
            // null sourceUrl.
            val data = mediaList?.getOrNull(currentPosition) ?: return
            val sourceUrl = data.sourceUrl ?: return
            // Glide's submit().get() blocks, so it runs on the IO dispatcher, while the album
            // write and toast are moved to Main. Any failure, including a null context, is logged
            // and swallowed.
            val job = CoroutineScope(Dispatchers.IO).launch {
                try {
                    val bitmap = Glide.with(context!!)
                            .asBitmap()
                            .load(sourceUrl)
                            .submit()
                            .get()
                    launch(Dispatchers.Main) {
                        if (bitmap != null) {
                            Logger2.info(TAG, "setupView realSavePosterToAlbum")
                            AlbumUtil.savePosterToAlbum(context, bitmap, DeviceUtils.generateUuid(context), "")
                            ToastUtil.show(context, PhotoResources.PhotoStringIds.saveSuccess)
                        }
                    }
                } catch (e: Exception) {
                    Logger2.error(TAG, "save image", e)
                }
            }
            // Kept so onDestroy can cancel it.
            jobs.add(job)
        }
    }

}
