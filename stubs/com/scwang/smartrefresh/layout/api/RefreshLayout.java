/* Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh:SmartRefreshLayout), not served by Maven Central: only the members the app calls. */
package com.scwang.smartrefresh.layout.api;

/** The refresh container the header and footer belong to. */
public interface RefreshLayout {
}
