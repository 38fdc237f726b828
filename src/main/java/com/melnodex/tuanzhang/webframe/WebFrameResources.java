package com.melnodex.tuanzhang.webframe;

/**
 * The web container's resources under the names its screens and widgets use; each points at R.
 */
public final class WebFrameResources {
    private WebFrameResources() {
    }

    public static final class IdRes {
        public static final int btnAbBoolean = R.id.btnAbBoolean;
        public static final int btnClearCache = R.id.btnClearCache;
        public static final int btnConfig = R.id.btnConfig;
        public static final int btnDump = R.id.btnDump;
        public static final int btnExpValue = R.id.btnExpValue;
        public static final int btnFlowControl = R.id.btnFlowControl;
        public static final int btnKernel = R.id.btnKernel;
        public static final int btnLog = R.id.btnLog;
        public static final int btnOpenIndex = R.id.btnOpenIndex;
        public static final int btnResetConfig = R.id.btnResetConfig;
        public static final int btnUploadLog = R.id.btnUploadLog;
        public static final int close = R.id.close;
        public static final int common_title_bar_back = R.id.common_title_bar_back;
        public static final int common_title_bar_right_btn_container = R.id.common_title_bar_right_btn_container;
        public static final int common_title_bar_title = R.id.common_title_bar_title;
        public static final int copyUrlShare = R.id.copyUrlShare;
        public static final int et_ab = R.id.et_ab;
        public static final int et_config = R.id.et_config;
        public static final int fragment_container = R.id.fragment_container;
        public static final int ivBack = R.id.ivBack;
        public static final int miniProgramShare = R.id.miniProgramShare;
        public static final int subTitle = R.id.subTitle;
        public static final int tab_bar = R.id.tab_bar;
        public static final int title = R.id.title;
        public static final int tvUserInfo = R.id.tvUserInfo;
        public static final int tv_debug = R.id.tv_debug;
        public static final int widget_search_bar_btn_back = R.id.widget_search_bar_btn_back;
        public static final int widget_search_bar_input = R.id.widget_search_bar_input;
    }

    public static final class LayoutRes {
        public static final int fragment_main = R.layout.fragment_main;
        public static final int fragment_test_info = R.layout.fragment_test_info;
        public static final int fragment_user_info = R.layout.fragment_user_info;
        public static final int liveShareDialog = R.layout.live_share_dialog;
        public static final int widget_search_bar = R.layout.widget_search_bar;
    }

    public static final class Icons {
        public static final int indexIcon = R.drawable.web_tab_index;
        public static final int indexIconSelected = R.drawable.web_tab_index_selected;
        public static final int collectionIcon = R.drawable.web_tab_collection;
        public static final int collectionIconSelected = R.drawable.web_tab_collection_selected;
        public static final int personalIcon = R.drawable.web_tab_personal;
        public static final int personalIconSelected = R.drawable.web_tab_personal_selected;
        public static final int rankingIcon = R.drawable.web_tab_ranking;
        public static final int rankingIconSelected = R.drawable.web_tab_ranking_selected;
        public static final int redpackIcon = R.drawable.web_tab_redpack;
        public static final int redpackIconSelected = R.drawable.web_tab_redpack_selected;
    }

    public static final class DrawableRes {
        public static final int main_background = R.drawable.main_background;
    }

    public static final class ColorRes {
        public static final int text_color = R.color.text_color;
    }

    public static final class StyleRes {
        public static final int bottomSheetDialog = R.style.web_bottom_sheet_dialog;
    }

    public static final class StringRes {
        public static final int linkCopied = R.string.web_link_copied;
        public static final int shareFailed = R.string.web_share_failed;
    }

    public static final class WebFrameStrings {
        public static final int badge_max_count = R.string.web_badge_max_count;
        public static final int clipLabel = R.string.web_clip_label;
        public static final int dump_files = R.string.web_dump_files;
        public static final int exit_hint = R.string.web_exit_hint;
        public static final int permissionDeniedTip = R.string.web_permission_denied_tip;
    }

    public static final class string {
        public static final int copied_to_clipboard = R.string.copied_to_clipboard;
        public static final int question_page_title = R.string.question_page_title;
        public static final int storage_permission_denied = R.string.storage_permission_denied;
    }
}
