package com.melnodex.tuanzhang.app_download;

import com.melnodex.tuanzhang.R;

/**
 * Resource ids of DownloadDialog.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class LayoutIds {
        static final int dialogLayout = R.layout.download_dialog;
    }

    static final class ViewIds {
        static final int rootView = R.id.download_root_view;
        static final int icon = R.id.download_icon;
        static final int titleText = R.id.download_title_text;
        static final int progressBar = R.id.download_progress_bar;
        static final int progressText = R.id.download_progress_text;
        static final int actionButton = R.id.download_action_button;
    }

    static final class DrawableIds {
        static final int initialIcon = R.drawable.download_initial_icon;
        static final int sharingIcon = R.drawable.download_sharing_icon;
        static final int doneIcon = R.drawable.download_done_icon;
    }

    static final class StringIds {
        static final int initialTitle = R.string.download_initial_title;
        static final int initialAction = R.string.download_initial_action;
        static final int sharingTitle = R.string.download_sharing_title;
        static final int sharingAction = R.string.download_sharing_action;
        static final int doneTitle = R.string.download_done_title;
        static final int doneFailedTitle = R.string.download_done_failed_title;
        static final int doneAction = R.string.download_done_action;
        static final int progressUnit = R.string.download_progress_unit;
        static final int emptyMediaMessage = R.string.download_empty_media;
    }
}
