/*
 * Groups the photo module's integer resource ids into nested static holder classes for layouts,
 * view ids and strings. Callers read these constants directly, and nothing here changes them at
 * run time.
 */
package com.melnodex.tuanzhang.app_photo;

/**
 * Photo module resource references.
 */
public final class PhotoResources {

    /**
     * Layout ids for the photo screens and their list items.
     */
    public static final class PhotoLayoutIds {
        public static final int browserFragment = 2131427360;
        public static final int imageItem = 2131427361;
        public static final int videoItem = 2131427362;
    }

    public static final class PhotoIds {
        public static final int image = 2131230806;
        public static final int video = 2131230807;
        public static final int close = 2131231129;
        public static final int list = 2131231310;
        public static final int indicator = 2131231449;
        public static final int save = 2131231450;
    }

    public static final class PhotoStringIds {
        public static final int saveSuccess = 2131689577;
    }
}
