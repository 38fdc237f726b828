/*
 * Declares the module-service contract for a media browser: a service name, two key strings, and a
 * method returning the browser fragment.
 */
package com.melnodex.tuanzhang.base.mediabrowser;

import androidx.fragment.app.Fragment;

import com.valdanor.router.ModuleService;

interface IIMediaBrowserService extends ModuleService {

    String NAME = "MediaBrowserService";
    String MEDIA_LIST = "MEDIA_LIST";
    String POSITION = "POSITION";

    Fragment getMediaBrowserFragment();
}
