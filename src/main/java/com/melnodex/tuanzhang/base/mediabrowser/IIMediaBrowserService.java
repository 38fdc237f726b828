package com.melnodex.tuanzhang.base.mediabrowser;

import androidx.fragment.app.c_2;

import com.valdanor.router.ModuleService;

interface IIMediaBrowserService extends ModuleService {

    String NAME = "MediaBrowserService";
    /**
     * Bundle keys under which the media list and the start position are passed.
     */
    String MEDIA_LIST = "MEDIA_LIST";
    String POSITION = "POSITION";

    c_2 getMediaBrowserFragment();
}
