/*
 * Binds one media item's video to a RecyclerView row and plays or pauses it as a shared selected
 * position changes. Every holder built with the same fragment gets the same BrowserViewModel, so
 * one selection update reaches every row. Each row compares that value with the position stored by
 * bindSource. It starts its video on a match and pauses otherwise, and fragment pause and destroy
 * pause or release the video.
 */
package com.melnodex.tuanzhang.base.browser;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.melnodex.tuanzhang.app_video.videoview.GalleryPddVideoView;
import com.melnodex.tuanzhang.base.R;
import com.melnodex.tuanzhang.base.fragment.BaseFragment;
import com.melnodex.tuanzhang.base.viewmodel.BrowserViewModel;
import com.valdanor.logger.Logger2;

class BrowserVideoHolder extends RecyclerView.ViewHolder implements DefaultLifecycleObserver,Observer<Integer> {

    private GalleryPddVideoView videoView;

    private BaseFragment owner;

    private int currentPosition;

    BrowserVideoHolder(BaseFragment owner, @NonNull View itemView) {
        super(itemView);
        this.owner = owner;
        videoView = itemView.findViewById(R.id.itemVideo);
        this.owner.getLifecycle().addObserver(this);
        //获取Adapter Owner的ViewModel
        ViewModelProvider provider = new ViewModelProvider(owner,new ViewModelProvider.NewInstanceFactory());
        BrowserViewModel provide = provider.get(BrowserViewModel.class);
        // Using the fragment as lifecycle owner means updates stop once the fragment is destroyed.
        provide.getSelectedPosition().observe(owner,this);
    }

    void bindSource(MediaDataSource source,int position) {
        // onChanged compares each selection against this stored position, so it must be set before
        // a match can start playback.
        currentPosition = position;
        videoView.setThumbUrl(source.getPreviewUrl());
        videoView.setVideoUrl(source.getSourceUrl());
        videoView.setVideoPath(source.getSourceUrl());
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        Logger2.i("BrowserVideoHolder", "onDestroy");
        stopVideo();
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        Logger2.i("BrowserVideoHolder", "onPause");
        autoPause();
    }

    void stopVideo() {
        if (videoView == null) return;
        videoView.release();
    }

    // Plays only the holder whose position is the selected one
    @Override
    public void onChanged(Integer integer) {

        Logger2.i("BrowserVideoHolder","onChanged :" + integer);


        // The null check must come first because the comparison below unboxes the Integer, which
        // would throw on null.
        if (integer == null) return;

        // Unboxing compares values. With selection 3, the row bound at position 3 starts and every
        // other row pauses.
        if (integer == currentPosition) {
            autoStart();
        } else {
            autoPause();
        }
    }

    private void autoPause() {
        if (videoView == null) return;
        // Only a playing video is paused, so selection changes on idle rows do nothing.
        if (!videoView.isPlaying()) return;
        Logger2.i("BrowserVideoHolder","autoPause");
        videoView.pause(false);
    }

    private void autoStart() {
        if (videoView == null) return;
        // A pause flag equal to 2 blocks the automatic start.
        if (videoView.getPauseFlag()== 2) {
            return;
        }
        Logger2.i("BrowserVideoHolder","autoStart");
        videoView.start();
    }

    void logRecycle() {
        Logger2.i("BrowserVideoHolder","recycler :");
    }
}
