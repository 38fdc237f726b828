/* Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh:SmartRefreshLayout), not served by Maven Central: only the members the app calls. */
package com.scwang.smartrefresh.layout.constant;

/** How the header or footer moves while the content is pulled. */
public enum SpinnerStyle {
    Translate, Scale, FixedBehind, FixedFront, MatchLayout
}
