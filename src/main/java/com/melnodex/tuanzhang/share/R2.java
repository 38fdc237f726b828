package com.melnodex.tuanzhang.share;

/**
 * The share screens' resource names as written with R2 (final copies of R's ids, for switch
 * cases and annotations).
 */
public final class R2 {
    private R2() {
    }

    public static final class id {
        public static final int loading_container = R.id.loading_container;
        public static final int loading_progress_bar = R.id.loading_progress_bar;
    }

    public static final class layout {
        public static final int view_loading_progress = R.layout.view_loading_progress;
    }

    public static final class string {
        public static final int share_coupon_discount_prefix = R.string.share_coupon_discount_prefix;
        public static final int share_coupon_prefix = R.string.share_coupon_prefix;
        public static final int share_coupon_title = R.string.share_coupon_title;
        public static final int share_friends_buying_price = R.string.share_friends_buying_price;
        public static final int share_friends_coupon_price = R.string.share_friends_coupon_price;
        public static final int share_friends_group_price = R.string.share_friends_group_price;
        public static final int share_friends_market_price = R.string.share_friends_market_price;
        public static final int share_friends_text_content = R.string.share_friends_text_content;
        public static final int share_join_group_buy = R.string.share_join_group_buy;
        public static final int share_load_image_failed = R.string.share_load_image_failed;
        public static final int share_no_image_selected = R.string.share_no_image_selected;
        public static final int share_no_limit_coupon = R.string.share_no_limit_coupon;
        public static final int share_only_one_prefix = R.string.share_only_one_prefix;
        public static final int share_only_sell = R.string.share_only_sell;
        public static final int share_preferential_good = R.string.share_preferential_good;
        public static final int share_save_failed = R.string.share_save_failed;
        public static final int share_save_no_permission = R.string.share_save_no_permission;
        public static final int share_save_success = R.string.share_save_success;
        public static final int share_text_copied = R.string.share_text_copied;
        public static final int share_title = R.string.share_title;
    }
}
