/* Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh:SmartRefreshLayout), not served by Maven Central: only the members the app calls. */
package com.scwang.smartrefresh.layout.api;

/** Handed to a header or footer when the container sets it up. */
public interface RefreshKernel {
    RefreshLayout getRefreshLayout();
}
