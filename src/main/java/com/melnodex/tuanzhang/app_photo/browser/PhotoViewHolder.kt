/*
 * Shows one image page by loading sourceUrl with Glide tied to the fragment's lifecycle; tapping
 * the image closes the browser through the fragment's onBackPressed.
 */
package com.melnodex.tuanzhang.app_photo.browser

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.app_photo.PhotoResources
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.base.mediabrowser.MediaData

class PhotoViewHolder(private val fragment: BaseFragment, itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val imageView: ImageView = itemView.findViewById(PhotoResources.PhotoIds.image)

    init {
        imageView.setOnClickListener {
            this.fragment.onBackPressed()
        }
    }

    fun bind(image: MediaData) {
        // Loading into the same ImageView replaces its earlier Glide request, so a recycled holder
        // does not show the previous image's result.
        Glide.with(fragment).load(image.sourceUrl).into(imageView)
    }
}
