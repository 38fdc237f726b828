package com.melnodex.tuanzhang.app_video;

/**
 * Video module resource references.
 */
public final class VideoResources {

    /**
     * These are compile-time int constants, so callers inline them; changing a value needs every
     * user recompiled.
     */
    public static final class VideoLayoutIds {
        public static final int resIdOne = 2131427372;
        public static final int resIdTwo = 2131427373;
        public static final int resIdThree = 2131427374;
    }

    /**
     * The controllers pass these to getDrawable and setImageResource.
     */
    public static final class VideoDimenIds {
        public static final int resIdOne = 2131165309;
        public static final int resIdTwo = 2131165310;
        public static final int resIdThree = 2131165315;
        public static final int resIdFour = 2131165316;
    }

    /**
     * The controllers pass resIdTwo, resIdSeven, resIdEight and resIdNine to findViewById as view
     * ids.
     */
    public static final class VideoDrawableIds {
        public static final int resIdOne = 2131231070;
        public static final int resIdTwo = 2131231112;
        public static final int resIdThree = 2131231162;
        public static final int resIdFour = 2131231163;
        public static final int resIdFive = 2131231164;
        public static final int resIdSix = 2131231165;
        public static final int resIdSeven = 2131231320;
        public static final int resIdEight = 2131231482;
        public static final int resIdNine = 2131231495;
        public static final int resIdTen = 2131231536;
    }
}
