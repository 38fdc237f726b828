package com.scwang.smartrefresh.layout.a;

import android.view.ViewGroup;

/**
 * Declares methods taking a flag or height that return j, plus getLayout returning a ViewGroup.
 */
public interface j {
    j a(boolean enabled);

    j e(int height);

    j f(int height);

    ViewGroup getLayout();

    boolean j();
}
