/*
 * Hooks the AppBarLayout children of a CoordinatorLayout so that each change in their vertical
 * offset is turned into two booleans for a listener. bindCoordinatorLayout acts only on a
 * CoordinatorLayout. It passes kernel.a() along so that each offset callback can query it.
 */
package com.scwang.smartrefresh.layout.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.scwang.smartrefresh.layout.a.i;
import com.scwang.smartrefresh.layout.a.j;
import com.scwang.smartrefresh.layout.util.a_2;

public class AppBarHelper {

    public static void bindCoordinatorLayout(View view, final i kernel, final a_2 listener) {
        // Any Throwable is swallowed, including one from the AppBarLayout calls, so a failed bind
        // leaves the view unhooked and reports no error.
        try {
            if (view instanceof CoordinatorLayout) {
                kernel.a().a(false);
                bindAppBarLayouts((ViewGroup) view, kernel.a(), listener);
            }
        } catch (Throwable ignored) {
        }
    }

    // Forwards offset changes of every direct AppBarLayout child to the listener.
    private static void bindAppBarLayouts(ViewGroup view, final j content, final a_2 listener) {
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            View child = view.getChildAt(i);
            if (child instanceof AppBarLayout) {
                ((AppBarLayout) child).a(new AppBarLayout.c_2() {
                    @Override
                    public void a(AppBarLayout appBarLayout, int verticalOffset) {
                        // The first flag is offset >= 0. The second needs content.j() to be true
                        // and the offset plus the total scroll range to be <= 0; for example, a
                        // range of 200 and an offset of -200 give 0.
                        listener.a(verticalOffset >= 0, content.j() && appBarLayout.getTotalScrollRange() + verticalOffset <= 0);
                    }
                });
            }
        }
    }
}
