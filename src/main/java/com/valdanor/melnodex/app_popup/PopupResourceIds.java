/*
 * Groups fixed integer resource identifiers for the popup dialogs into nested holders for view
 * ids, layouts and a style, so dialog code can refer to each one by constant name instead of by
 * its raw number.
 */
package com.valdanor.melnodex.app_popup;

public final class PopupResourceIds {
    public static final class IdRes {
        public static final int popup_dialog_close = 2131230808;

        public static final int popup_dialog_confirm = 2131230809;

        public static final int popup_dialog_image = 2131230810;

        public static final int popup_dialog_image_close = 2131230811;

        public static final int popup_dialog_main_image = 2131230812;

        public static final int popup_dialog_sub_title = 2131230813;

        public static final int popup_dialog_title = 2131230814;

    }
    public static final class LayoutRes {
        public static final int common_dialog = 2131427363;

        public static final int common_image_dialog = 2131427364;

    }
    public static final class StyleRes {
        public static final int common_image_dialog_style = 2131755010;

    }
}
