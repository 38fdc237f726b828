package com.melnodex.tuanzhang.app_photo;

/**
 * Photo module resource references.
 */
public final class PhotoResources {

    /**
     * These are compile-time int constants, so callers inline them; changing a value needs every
     * user recompiled.
     */
    public static final class PhotoLayoutIds {
        public static final int resIdOne = 2131427360;
        public static final int resIdTwo = 2131427361;
        public static final int resIdThree = 2131427362;
    }

    public static final class PhotoIds {
        public static final int resIdOne = 2131230806;
        public static final int resIdTwo = 2131230807;
        public static final int resIdThree = 2131231129;
        public static final int resIdFour = 2131231310;
        public static final int resIdFive = 2131231449;
        public static final int resIdSix = 2131231450;
    }

    public static final class PhotoStyleIds {
        public static final int resIdOne = 2131689577;
    }
}
