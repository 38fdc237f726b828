/*
 * Fixed set of feature areas, each tied to the subfolder name the default storage provider uses
 * under the files, cache or data directory. getValue returns that name. Most names are the
 * constant's name in lower case, but SYS_WEB maps to app_webview, WEBVIEW_CACHE to webviewCache,
 * and DATA_BASES to databases.
 */
package com.valdanor.pinduoduo.storage2;

public enum StorageScope {
    GOODS("goods"),
    SHARE("share"),
    TIMELINE("timeline"),
    LIVE("live"),
    PROFILE("profile"),
    COMMENT("comment"),
    PICTURE_EDIT("picture_edit"),
    EFFECT("effect"),
    VIDEO_COMPRESS_TEMP("video_compress_temp"),
    WALLET("wallet"),
    VOICE_SEARCH("voice_search"),
    IMAGE_SEARCH("image_search"),
    SEARCH("search"),
    LOCATION("location"),
    APP_ALBUM("app_album"),
    SAVE_IMAGE("save_image"),
    GLIDE("glide"),
    APP_NOTIFICATION_DYNAMIC_PAINTER("app_notification_dynamic_painter"),
    SHARE_COMMENT("share_comment"),
    CHAT("chat"),
    SCREEN("screen"),
    FACE_ANTI_SPOOFING("face_anti_spoofing"),
    OPERATION("operation"),
    HOME("home"),
    SAFE_MODE("safe_mode"),
    VITA("vita"),
    SYS_WEB("app_webview"),
    NETWORK("network"),
    CS("cs"),
    STARTUP("startup"),
    XLOG("xlog"),
    ALMIGHTY("almighty"),
    CMT("cmt"),
    DYNAMIC_SO("dynamic_so"),
    APM("apm"),
    WEBVIEW_CACHE("webviewCache"),
    WEB("web"),
    COMMENT_CAMERA("comment_camera"),
    BASIC_SUPPORT("basic_support"),
    UPGRADE("upgrade"),
    DATA_BASES("databases"),
    MMKV("mmkv"),
    SENSITIVE_API_TEST("sensitive_api_test");

    /**
     * Subfolder name; changing it moves that scope to a different folder on disk.
     */
    private String value;

    StorageScope(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
