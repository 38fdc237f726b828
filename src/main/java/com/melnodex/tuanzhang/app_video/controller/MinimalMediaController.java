/*
 * Minimal controller that shows playback progress only, with no buttons or labels. initView
 * inflates the minimal layout and disables the seek bar so it cannot be dragged. It also removes
 * the bar's padding and starts the view hidden, so the base onShow is what shows it and starts the
 * progress refresh.
 */
package com.melnodex.tuanzhang.app_video.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.melnodex.tuanzhang.app_video.VideoResources;

/**
 * 抽象类{@link AbstractMediaController}最简媒体播放实现
 * 目前只支持显示播放进度显示。
 */
public class MinimalMediaController extends AbstractMediaController {

    public MinimalMediaController(Context context) {
        super(context);
    }

    @Override
    void initView(Context context) {
        LayoutInflater inflate = LayoutInflater.from(context);
        controllerView = inflate.inflate(VideoResources.VideoLayoutIds.minimalController, null);
        progressBar = controllerView.findViewById(VideoResources.VideoViewIds.progress);
        progressBar.setProgress(0);
        progressBar.setMax(1000);
        progressBar.setEnabled(false);
        progressBar.setPadding(0, 0, 0, 0);
        controllerView.setVisibility(View.GONE);
    }
}
