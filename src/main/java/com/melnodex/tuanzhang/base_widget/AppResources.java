package com.melnodex.tuanzhang.base_widget;

import com.melnodex.tuanzhang.R;

/**
 * Resource ids of the base widgets (dialogs, loading views, toast, blank page, count down).
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class AnimRes {
        public static final int loadingRotate = R.anim.loading_rotate;
    }

    public static final class ColorIds {
        public static final int blankPageActionText = R.color.blank_page_action_text;
        public static final int blankPageBackground = R.color.blank_page_background;
        public static final int blankPageContent = R.color.blank_page_content;
        public static final int blankPageTitle = R.color.blank_page_title;
        public static final int countDownDigit = R.color.count_down_digit;
        public static final int countDownDigitBackground = R.color.count_down_digit_background;
        public static final int countDownLabel = R.color.count_down_label;
        public static final int messageColorNoTitle = R.color.dialog_message_no_title;
        public static final int messageColorWithTitle = R.color.dialog_message_with_title;
    }

    public static final class DimenIds {
        public static final int blankPageContentTextSize = R.dimen.blank_page_content_text_size;
        public static final int blankPageTitleTextSize = R.dimen.blank_page_title_text_size;
    }

    public static final class DrawableIds {
        public static final int singleButtonBackground = R.drawable.single_button_background;
        public static final int toastBackground = R.drawable.toast_background;
    }

    public static final class IdRes {
        public static final int buttonBar = R.id.dialog_button_bar;
        public static final int buttonDivider = R.id.dialog_button_divider;
        public static final int closeButton = R.id.rate_close_button;
        public static final int countDownDot = R.id.count_down_dot;
        public static final int countDownFirstSeparator = R.id.count_down_first_separator;
        public static final int countDownHour = R.id.count_down_hour;
        public static final int countDownMinute = R.id.count_down_minute;
        public static final int countDownMs = R.id.count_down_ms;
        public static final int countDownSecond = R.id.count_down_second;
        public static final int countDownSecondSeparator = R.id.count_down_second_separator;
        public static final int countDownSuffix = R.id.count_down_suffix;
        public static final int countDownTitle = R.id.count_down_title;
        public static final int dialogIcon = R.id.dialog_icon;
        public static final int laterButton = R.id.rate_later_button;
        public static final int loadingImage = R.id.loading_image;
        public static final int messageText = R.id.dialog_message_text;
        public static final int negativeButton = R.id.dialog_negative_button;
        public static final int positiveButton = R.id.dialog_positive_button;
        public static final int primaryIcon = R.id.dialog_primary_icon;
        public static final int rateButton = R.id.rate_rate_button;
        public static final int secondaryIcon = R.id.dialog_secondary_icon;
        public static final int titleDivider = R.id.dialog_title_divider;
        public static final int titleText = R.id.dialog_title_text;
    }

    public static final class LayoutIds {
        public static final int blackLoading = R.layout.loading_black;
        public static final int customCountDownView = R.layout.custom_count_down_view;
        public static final int defaultLoading = R.layout.loading_default;
        public static final int iconDialog = R.layout.dialog_icon;
        public static final int mediaLoading = R.layout.loading_media;
        public static final int rateDialog = R.layout.dialog_rate;
        public static final int standardDialog = R.layout.dialog_standard;
    }

    public static final class StringIds {
        public static final int defaultNegativeText = R.string.dialog_default_negative;
        public static final int defaultPositiveText = R.string.dialog_default_positive;
        public static final int noMarketApp = R.string.rate_no_market_app;
    }

    public static final class StyleIds {
        public static final int dialogTheme = R.style.TzDialogTheme;
    }

    public static final class StyleableIds {
        public static final int[] BlankPageView = R.styleable.BlankPageView;
        public static final int BlankPageView_actionButtonBackground = R.styleable.BlankPageView_actionButtonBackground;
        public static final int BlankPageView_actionButtonHeight = R.styleable.BlankPageView_actionButtonHeight;
        public static final int BlankPageView_actionButtonText = R.styleable.BlankPageView_actionButtonText;
        public static final int BlankPageView_actionButtonTextColor = R.styleable.BlankPageView_actionButtonTextColor;
        public static final int BlankPageView_actionButtonTextSize = R.styleable.BlankPageView_actionButtonTextSize;
        public static final int BlankPageView_actionButtonWidth = R.styleable.BlankPageView_actionButtonWidth;
        public static final int BlankPageView_content = R.styleable.BlankPageView_content;
        public static final int BlankPageView_contentTextColor = R.styleable.BlankPageView_contentTextColor;
        public static final int BlankPageView_icon = R.styleable.BlankPageView_icon;
        public static final int BlankPageView_title = R.styleable.BlankPageView_title;
        public static final int BlankPageView_titleTextColor = R.styleable.BlankPageView_titleTextColor;

        public static final int[] CustomCountDownView = R.styleable.CustomCountDownView;
        public static final int CustomCountDownView_digitBackground = R.styleable.CustomCountDownView_digitBackground;
        public static final int CustomCountDownView_digitMargin = R.styleable.CustomCountDownView_digitMargin;
        public static final int CustomCountDownView_digitTextColor = R.styleable.CustomCountDownView_digitTextColor;
        public static final int CustomCountDownView_digitTextSize = R.styleable.CustomCountDownView_digitTextSize;
        public static final int CustomCountDownView_dotText = R.styleable.CustomCountDownView_dotText;
        public static final int CustomCountDownView_msTextColor = R.styleable.CustomCountDownView_msTextColor;
        public static final int CustomCountDownView_msTextSize = R.styleable.CustomCountDownView_msTextSize;
        public static final int CustomCountDownView_separatorText = R.styleable.CustomCountDownView_separatorText;
        public static final int CustomCountDownView_separatorTextColor = R.styleable.CustomCountDownView_separatorTextColor;
        public static final int CustomCountDownView_separatorTextSize = R.styleable.CustomCountDownView_separatorTextSize;
        public static final int CustomCountDownView_showMs = R.styleable.CustomCountDownView_showMs;
        public static final int CustomCountDownView_suffixColor = R.styleable.CustomCountDownView_suffixColor;
        public static final int CustomCountDownView_suffixText = R.styleable.CustomCountDownView_suffixText;
        public static final int CustomCountDownView_suffixTextSize = R.styleable.CustomCountDownView_suffixTextSize;
        public static final int CustomCountDownView_titleColor = R.styleable.CustomCountDownView_titleColor;
        public static final int CustomCountDownView_titleText = R.styleable.CustomCountDownView_titleText;
        public static final int CustomCountDownView_titleTextSize = R.styleable.CustomCountDownView_titleTextSize;
    }
}
