/*
 * Feeds the browser's horizontal RecyclerView with one page per MediaData, using a video holder
 * for items with isVideo and a photo holder otherwise. getItemViewType picks the type, and
 * onCreateViewHolder inflates the matching layout and passes the fragment, which the holders need
 * for its lifecycle, Glide and back navigation. onBindViewHolder hands the item to the holder, and
 * video holders also receive the position they compare against the published page.
 */
package com.melnodex.tuanzhang.app_photo.browser

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.app_photo.PhotoResources
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base.mediabrowser.MediaData

class MediaAdapter(private val mediaList: List<MediaData>, private val fragment: BaseFragment) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private companion object {
        const val IMAGE_TYPE = 0
        const val VIDEO_TYPE = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIDEO_TYPE) {
            BrowserVideoHolder(fragment, LayoutInflater.from(parent.context)
                    .inflate(PhotoResources.PhotoLayoutIds.videoItem, parent, false))
        } else {
            PhotoViewHolder(fragment, LayoutInflater.from(parent.context)
                    .inflate(PhotoResources.PhotoLayoutIds.imageItem, parent, false))
        }
    }

    override fun getItemCount(): Int = mediaList.size

    override fun getItemViewType(position: Int): Int {
        // An out-of-range position falls back to the image type instead of throwing.
        val mediaData = mediaList.getOrNull(position) ?: return IMAGE_TYPE
        return if (mediaData.isVideo) {
            VIDEO_TYPE
        } else {
            IMAGE_TYPE
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PhotoViewHolder) {
            // A missing item leaves the holder showing whatever it was bound to before.
            val mediaData = mediaList.getOrNull(position) ?: return
            holder.bind(mediaData)
        } else if (holder is BrowserVideoHolder) {
            val mediaData = mediaList.getOrNull(position) ?: return
            holder.bind(mediaData, position)
        }
    }
}
