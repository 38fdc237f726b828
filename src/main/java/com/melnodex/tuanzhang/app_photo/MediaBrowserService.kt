/*
 * Supplies the media browser screen to the shared service, returning a fresh MediaBrowserFragment
 * on each getMediaBrowserFragment call.
 */
package com.melnodex.tuanzhang.app_photo

import androidx.fragment.app.Fragment
import com.melnodex.tuanzhang.app_photo.browser.MediaBrowserFragment
import com.melnodex.tuanzhang.base.mediabrowser.IMediaBrowserService

class MediaBrowserService : IMediaBrowserService() {

    override fun getMediaBrowserFragment(): Fragment {
        return MediaBrowserFragment()
    }

}
