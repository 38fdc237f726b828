package com.valdanor.melnodex.app_popup;

/**
 * Every value is a compile-time constant, so callers inline it; changing a value here has no
 * effect on callers until they are recompiled.
 */
public final class PopupResourceIds {
    public static final class DrawableRes {
        public static final int drawable1 = 2131230808;

        public static final int drawable2 = 2131230809;

        public static final int drawable3 = 2131230810;

        public static final int drawable4 = 2131230811;

        public static final int drawable5 = 2131230812;

        public static final int drawable6 = 2131230813;

        public static final int drawable7 = 2131230814;

    }
    public static final class LayoutRes {
        public static final int layout1 = 2131427363;

        public static final int layout2 = 2131427364;

    }
    public static final class StringRes {
        public static final int value = 2131755010;

    }
}
