/*
 * Plays one video page of the horizontal browser, starting or pausing it as the shown page
 * changes. Each holder registers on the fragment's lifecycle and observes the fragment-scoped
 * PositionViewModel, so every video holder of one fragment shares the same position LiveData. bind
 * records which adapter position the holder shows, and every published position is compared with
 * it: a match starts the video and anything else pauses it. Fragment pause pauses playback, and
 * fragment destroy releases the player.
 */
package com.melnodex.tuanzhang.app_photo.browser

import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.app_photo.PhotoResources
import com.melnodex.tuanzhang.app_photo.viewmodel.PositionViewModel
import com.melnodex.tuanzhang.app_video.videoview.GalleryPddVideoView
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base.mediabrowser.MediaData
import com.valdanor.logger.Logger2

class BrowserVideoHolder(mFragment: BaseFragment, itemView: View) : RecyclerView.ViewHolder(itemView), DefaultLifecycleObserver, Observer<Int> {

    private val videoView: GalleryPddVideoView = itemView.findViewById(PhotoResources.PhotoIds.video)
    /**
     * Adapter position of the bound item; it stays 0 until bind runs.
     */
    private var position: Int = 0
    private companion object {
        const val TAG = "BrowserVideoHolder"
    }

    init {
        mFragment.lifecycle.addObserver(this)

        val factory = ViewModelProvider.NewInstanceFactory()
        val positionViewModel = ViewModelProvider(mFragment, factory).get(PositionViewModel::class.java)
        // With the fragment as owner, this observer is removed only when the fragment is
        // destroyed, not when the holder is recycled, and an active observer receives the latest
        // value right away.
        positionViewModel.getPosition().observe(mFragment, this)
    }

    override fun onChanged(value: Int) {
        onPositionChanged(value)
    }

    fun bind(video: MediaData, position: Int) {
        this.position = position

        videoView.setThumbUrl(video.previewUrl)
        videoView.setVideoUrl(video.sourceUrl)
        videoView.setVideoPath(video.sourceUrl)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        Logger2.info(TAG, "onDestroy")
        releasePlayer()
    }

    override fun onPause(owner: LifecycleOwner) {
        Logger2.info(TAG, "onPause")
        pausePlayer()
    }

    private fun onPositionChanged(integer: Int?) {
        Logger2.info(TAG, "onChanged :$integer")
        // A null value is ignored instead of pausing the video.
        integer ?: return

        // Example: a holder bound at 3 starts when 3 is published and pauses when 2 or 4 is
        // published.
        if (integer == position) {
            startPlayer()
        } else {
            pausePlayer()
        }
    }

    private fun releasePlayer() {
        videoView.release()
    }

    private fun pausePlayer() {
        // Pause is only sent to a view that is playing, so an idle view gets no call.
        if (!videoView.isPlaying) {
            return
        }

        Logger2.info(TAG, "autoPause")

        videoView.pause(false)
    }

    private fun startPlayer() {
        if (videoView.getPauseFlag() == 2) {
            return
        }

        Logger2.info(TAG, "autoStart")

        videoView.start()
    }

}
