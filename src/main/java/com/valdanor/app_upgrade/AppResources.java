package com.valdanor.app_upgrade;

/**
 * Upgrade module resource references.
 */
public final class AppResources {

    public static final class Layout {
        public static final int upgradeDialog = R.layout.upgrade_dialog;
        public static final int upgradeDialogWithSolution = R.layout.upgrade_dialog_with_solution;
    }

    public static final class Id {
        public static final int baseDialog = R.id.baseDialog;
        public static final int dialog = R.id.dialog;
        public static final int installSolution = R.id.installSolution;
        public static final int close = R.id.close;
        public static final int bgTop = R.id.bgTop;
        public static final int title = R.id.title;
        public static final int subTitle = R.id.subTitle;
        public static final int picture = R.id.picture;
        public static final int description = R.id.description;
        public static final int actionButton = R.id.actionButton;
    }

    public static final class Strings {
        public static final int appName = R.string.app_name;
        public static final int defaultActionText = R.string.upgrade_action_default;
        public static final int version_label = R.string.upgrade_version_label;
        public static final int download_failed = R.string.upgrade_download_failed;
    }

    public static final class Drawables {
        public static final int backIcon = R.drawable.upgrade_back_icon;
    }
}
