package com.valdanor.merchant.image_editor;

import com.valdanor.merchant.common.R;

/**
 * Resource references of the image picker, preview, cropper and editor.
 */
public final class ImageEditorResources {
    public static final class ImageEditorIds {
        public static final int action_button = R.id.picker_action_button;
        public static final int album_arrow = R.id.picker_album_arrow;
        public static final int album_list = R.id.picker_album_list;
        public static final int album_mask = R.id.picker_album_mask;
        public static final int album_panel = R.id.picker_album_panel;
        public static final int backButton = R.id.picker_back_button;
        public static final int back_layout = R.id.picker_back_layout;
        public static final int bottomBar = R.id.picker_bottom_bar;
        public static final int bottomPanel = R.id.picker_bottom_panel;
        public static final int button_apply = R.id.picker_button_apply;
        public static final int button_preview = R.id.picker_button_preview;
        public static final int checkRadio = R.id.picker_check_radio;
        public static final int checkView = R.id.picker_check_view;
        public static final int crop_cancel = R.id.picker_crop_cancel;
        public static final int crop_confirm = R.id.picker_crop_confirm;
        public static final int crop_image_view = R.id.picker_crop_image_view;
        public static final int crop_size_hint = R.id.picker_crop_size_hint;
        public static final int doneButton = R.id.picker_done_button;
        public static final int editButton = R.id.picker_edit_button;
        public static final int fragment_container = R.id.picker_fragment_container;
        public static final int image_thumbnail = R.id.picker_image_thumbnail;
        public static final int image_view = R.id.picker_image_view;
        public static final int navBack = R.id.picker_nav_back;
        public static final int originalCheckText = R.id.picker_original_check_text;
        public static final int original_check = R.id.picker_original_check;
        public static final int original_layout = R.id.picker_original_layout;
        public static final int original_text = R.id.picker_original_text;
        public static final int recyclerView = R.id.picker_recycler_view;
        public static final int selected_album = R.id.picker_selected_album;
        public static final int thumbnailList = R.id.picker_thumbnail_list;
        public static final int title_bar = R.id.picker_title_bar;
        public static final int title_text = R.id.picker_title_text;
        public static final int topBar = R.id.picker_top_bar;
        public static final int video_cover = R.id.picker_video_cover;
        public static final int video_view = R.id.picker_video_view;
        public static final int viewPager = R.id.picker_view_pager;
        public static final int edit_image = R.id.picker_edit_image;
        public static final int edit_cancel = R.id.picker_edit_cancel;
        public static final int edit_rotate = R.id.picker_edit_rotate;
        public static final int edit_done = R.id.picker_edit_done;
    }
    public static final class Layouts {
        public static final int activity_multi_graph_selector = R.layout.picker_activity_multi_graph_selector;
        public static final int activity_video_preview = R.layout.picker_activity_video_preview;
        public static final int fragment_preview_item = R.layout.picker_fragment_preview_item;
        public static final int mediaFragment = R.layout.picker_fragment_media;
        public static final int previewActivity = R.layout.picker_activity_preview;
        public static final int activity_image_edit = R.layout.picker_activity_image_edit;
    }
    public static final class ImageEditorLayouts {
        public static final int activity_image_crop = R.layout.picker_activity_image_crop;
    }
    public static final class Strings {
        public static final int button_upload_count = R.string.picker_button_upload_count;
        public static final int button_upload_default = R.string.picker_button_upload_default;
        public static final int cropLabel = R.string.picker_crop;
        public static final int cropLimitMessage = R.string.picker_crop_limit;
        public static final int doneWithCount = R.string.picker_done_with_count;
        public static final int maxCountReached = R.string.picker_max_count_reached;
        public static final int maxFileSizeExceeded = R.string.picker_max_file_size_exceeded;
        public static final int originalLabel = R.string.picker_original_image;
        public static final int originalSizeLabel = R.string.picker_original_image_size;
        public static final int original_image = R.string.picker_original_image;
        public static final int original_image_size = R.string.picker_original_image_size;
        public static final int original_size_exceeded = R.string.picker_original_size_exceeded;
        public static final int video_confirm = R.string.picker_video_confirm;
        public static final int video_preview_title = R.string.picker_video_preview_title;
        public static final int albumAll = R.string.picker_album_all;
    }
    public static final class ImageEditorStrings {
        public static final int crop_exact_format = R.string.picker_crop_exact_format;
        public static final int crop_height_label = R.string.picker_crop_height_label;
        public static final int crop_max_format = R.string.picker_crop_max_format;
        public static final int crop_min_format = R.string.picker_crop_min_format;
        public static final int crop_ratio_format = R.string.picker_crop_ratio_format;
        public static final int crop_save_failed = R.string.picker_crop_save_failed;
        public static final int crop_save_success = R.string.picker_crop_save_success;
        public static final int crop_size_invalid = R.string.picker_crop_size_invalid;
        public static final int crop_width_label = R.string.picker_crop_width_label;
    }
    public static final class Colors {
        public static final int statusBar = R.color.picker_status_bar;
        public static final int video_status_bar = R.color.picker_video_status_bar;
    }
    public static final class Dimens {
        public static final int gridSpacing = R.dimen.picker_grid_spacing;
    }
    public static final class Drawables {
        public static final int video_action_background = R.drawable.picker_video_action_background;
    }
}
