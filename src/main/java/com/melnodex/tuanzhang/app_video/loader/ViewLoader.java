/*
 * Shows a media-style loading indicator over an anchor view through a single LoadingViewHolder and
 * hides it again; a null anchor is ignored.
 */
package com.melnodex.tuanzhang.app_video.loader;

import android.view.View;

import com.melnodex.tuanzhang.base_widget.loading.LoadingType;
import com.melnodex.tuanzhang.base_widget.loading.LoadingViewHolder;

public class ViewLoader {

    private LoadingViewHolder loadingManager = new LoadingViewHolder();

    public void showLoading(View anchor) {

        if(loadingManager!=null&&anchor!=null) {
            loadingManager.show(anchor,"", LoadingType.MEDIA);
        }
    }

    public void hideLoading() {
        loadingManager.hide();
    }
}
