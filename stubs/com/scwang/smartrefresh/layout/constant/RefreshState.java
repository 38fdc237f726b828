/* Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh:SmartRefreshLayout), not served by Maven Central: only the members the app calls. */
package com.scwang.smartrefresh.layout.constant;

/** The states the container passes through. */
public enum RefreshState {
    None, PullDownToRefresh, PullUpToLoad, PullDownCanceled, PullUpCanceled,
    ReleaseToRefresh, ReleaseToLoad, Refreshing, Loading, RefreshReleased, LoadReleased,
    RefreshFinish, LoadFinish
}
