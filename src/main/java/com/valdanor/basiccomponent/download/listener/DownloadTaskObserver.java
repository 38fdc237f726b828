/*
 * Lets DownloadTaskCallback listeners be attached to and detached from one shared download
 * listener.
 */
package com.valdanor.basiccomponent.download.listener;

import downloader.DownloadListener;

/**
 * DownloadTaskListener add and remove callback interface.
 */
public interface DownloadTaskObserver extends DownloadListener {
    void addListener(DownloadTaskCallback listener);

    void removeListener(DownloadTaskCallback listener);
}
