/*
 * Declares two enums of string-tagged identifiers for playback: PlayMode, whose constants carry a
 * name string, and PlayScene, whose constants carry a key string. Each enum only stores its string
 * in a public final field set by its constructor. Code that exchanges these values as text must
 * therefore use that field, not the Java constant name, which differs in case and, for some
 * constants, in wording.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

public interface PlayConfigs {

    /**
     * Most mode strings are snake_case, but the live, small-window and RTC modes use camelCase
     * strings, some with suffixes such as _pdd, _tx, _background, _global or _outRoom, so string
     * matching must be exact.
     */
    enum PlayMode {
        /**
         * Its name is the single character "*", not a word, so it cannot collide with any other
         * constant's name.
         */
        DEFAULT_NONE("*"),
        BASE_PHOTO_BROWSER("base_photo_browser"),
        COMM_MALL_HOME("comm_mall_home"),
        DETAIL_VIDEO("detail_video"),
        GOODS_DETAIL_HEAD("goods_detail_head"),
        MAIN_CARD("main_card"),
        MARKET_KOL("market_kol"),
        HOMEPAGE_HEADER("homepage_header"),
        HOMEPAGE_BROWSER("homepage_browser"),
        MALL_GOODS_LIST("mall_goods_list"),
        PXQ_TOPIC_UPLOAD_VIDEO("pxq_topic_upload_video"),
        AV_LEGO_VIDEO("av_lego_video"),
        LEGO_FRIEND_VIDEO("lego_friend_video"),
        LEGO_LIVE_SPIKE("lego_live_spike"),
        LEGO_FEED_QUIZ("lego_feed_quiz"),
        LEGO_FEED_VOTE("lego_feed_vote"),
        LEGO_FEED_MUSIC("lego_feed_music"),
        FIRST_VIDEO("first_video"),
        FOLLOW_NEXT_VIDEO("follow_next_video"),
        FOLLOW_FIRST_VIDEO("follow_first_video"),
        FOLLOW_TAB_LARGE_VIDEO("follow_tab_large_video"),
        MUSIC_PICT("music_pict"),
        NEXT_VIDEO("next_video"),
        BG_LIVE("bg_live"),
        LIVE_FULL_SCREEN("liveFullScreen"), //直播全屏视频
        LIVE_SMALL_WINDOW("liveSmallWindow"), //直播小窗视频
        SMALL_WINDOW("smallWindow"), //小窗视频
        RTC_SMALL_WINDOW("rtcSmallWindow"), //RTC小窗视频
        RTC_SMALL_WINDOW_PDD("rtcSmallWindow_pdd"), //RTC小窗视频
        RTC_SMALL_WINDOW_TX("rtcSmallWindow_tx"), //RTC小窗视频
        RTC_FULL_SCREEN("rtcFullScreen"), //RTC全屏视频
        RTC_FULL_SCREEN_PDD("rtcFullScreen_pdd"), //RTC全屏视频
        RTC_FULL_SCREEN_TX("rtcFullScreen_tx"), //RTC全屏视频
        LIVE_SMALL_WINDOW_BACKGROUND("liveSmallWindow_background"), //直播小窗后台播放
        LIVE_SMALL_WINDOW_GLOBAL("liveSmallWindow_global"), //直播小窗global播放
        LIVE_SMALL_WINDOW_OUTROOM("liveSmallWindow_outRoom"), //直播间外的小窗播放

        /**
         * The trailing comma before the semicolon is legal Java and adds no constant.
         */
        LIVE_SIMPLE("live_simple"),; // 直播简单模式

        /**
         * This field differs from Enum.name(), which returns the Java identifier such as
         * LIVE_FULL_SCREEN rather than the string liveFullScreen stored here.
         */
        public final String name;

        PlayMode(String value) {
            this.name = value;
        }

    }

    /**
     * Scene identifiers, each tagged with a lower-case key; RTC_LIVE's key "rtclive" has no
     * underscore, unlike its identifier.
     */
    enum PlayScene {

        APP_CHAT("app_chat"),
        APP_CHAT_CAMERA_PREVIEW("app_chat_camera_preview"),
        APP_PXG_TOPIC_VIDEO("app_pxg_topic_video"),
        APP_TIMELINE_ALBUM_VIDEO("app_timeline_album_video"),
        APP_TIMELINE_EVALUATE_VIDEO("app_timeline_evaluate_video"),
        APP_TIMELINE_MAGIC_VIDEO("app_timeline_magic_video"),
        APP_TIMELINE_MOOD_VIDEO("app_timeline_mood_video"),
        APP_TIMELINE_DEFAULT("app_timeline_default"),
        BUSINESS_INFO_BASE_BROWSER("business_info_base_browser"),
        BUSINESS_INFO_COMMENT_BROWSER("business_info_comment_browser"),
        BUSINESS_INFO_COMMENT_PREVIEW("business_info_comment_preview"),
        BUSINESS_INFO_GOODS_PGC_LIST("business_info_goods_pgc_list"),
        BUSINESS_INFO_GOODS_PGC_BROWSER("business_info_goods_pgc_browser"),
        BUSINESS_INFO_H5_VIDEO("business_info_h5_video"),
        BUSINESS_INFO_LEGO_VIDEO("business_info_lego_video"),
        BUSINESS_INFO_PDD_LIVE_REPLAY_VIDEO_FULL("business_info_pdd_live_replay_video_full"),
        BUSINESS_INFO_PDD_LIVE_REPLAY_VIDEO_PART("business_info_pdd_live_replay_video_part"),
        COMMENT_VIDEO_EDIT("comment_video_edit"),
        GOODS_DETAIL("goods_detail"),
        H5_LIVE_VIDEO("h5_live_video"),
        H5_NATIVE_VIDEO("h5_native_video"),
        LIVE_REPLAY_SMALL_WINDOW("live_replay_small_window"),
        MAIN_LIVE("main_live"),
        PDD_FAVORITE_FEEDS("pdd_favorite_feeds"),
        PDD_MALL("pdd_mall"),
        SEARCH_LIVE_TAB("search_live_tab"),
        SEARCH_VIDEO("search_video"),
        BUSINESS_INFO_SHOP("business_info_shop"),
        APP_TIMELINE_MOOD_BROWSER_VIDEO("app_timeline_mood_browser_video"),
        /**
         * For this constant and for PDD_VIDEOLIVE_PLAYER, the key is not the lower-cased constant
         * name, so code must look scenes up by key and not derive the key from the identifier.
         */
        QUICK_COMMENT("qiuck_comment"),
        MALL_COMMENT("mall_comment"),
        ALBUM_PREVIEW("album_preview"),
        PXQ_TIMELINE_VENDOR("pxq_timeline_vendor"),
        CAPTURE_MIX_CAMERA("capture_mix_camera"),
        GIFT("gift"),
        CHANNEL_TAB_VIDEO("channel_tab_video"),
        LEGO_LIVE_TAB("lego_live_tab"),
        PDD_VIDEOLIVE_PLAYER("pm_videolive_player"),
        PM_PUBLISH_LIVE("pm_publish_live"),
        PM_LIVE_PLAYER("pm_live_player"),
        PDD_MERCHANT_VIDEO("pdd_merchant_video"),
        BUSINESS_INFO_MOORE_VIDEO("business_info_moore_video"),
        LIVE_TAB_LARGE_VIDEO("live_tab_large_video"),
        TAB_SEARCH_VIDEO("tab_search_video"),
        SEARCH_RESULT_VIDEO("search_result_video"),
        SEARCH_RESULT_LIVE("search_result_live"),
        FOLLOW_AUTO_LIVE("follow_auto_live"),
        MALL_LIVE("mall_live"),
        SIMPLE_LIVE("simple_live"),
        RTC_LIVE("rtclive"),
        RTCLIVE_LOW_LATENCY("rtclive_low_latency"),
        KNOCK("knock"),
        BUSINESS_INFO_GOODS_VIDEO("business_info_goods_video"),
        BUSINESS_INFO_GOODS_LONG_VIDEO("business_info_goods_long_video"),
        BUSINESS_INFO_PDD_LIVE_REPLAY_VIDEO_1("business_info_pdd_live_replay_video_1"),
        BUSINESS_INFO_PDD_LIVE_REPLAY_VIDEO_2("business_info_pdd_live_replay_video_2"),
        VIDEO_EDIT("video_edit"),;

        /**
         * Unlike PlayMode, the string here is exposed as key; Enum.name() still returns the
         * upper-case identifier.
         */
        public final String key;

        PlayScene(String value) {
            this.key = value;
        }

    }
}
