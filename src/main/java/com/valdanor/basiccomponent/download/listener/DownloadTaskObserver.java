package com.valdanor.basiccomponent.download.listener;

/**
 * DownloadTaskListener add and remove callback interface.
 */
public interface DownloadTaskObserver extends b.a_2 {
    /**
     * Counterpart of removeListener; both take the DownloadTaskCallback being observed.
     */
    void addListener(DownloadTaskCallback listener);

    void removeListener(DownloadTaskCallback listener);
}
