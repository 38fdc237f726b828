/*
 * Groups the video module's integer resource ids into nested static holder classes for layouts,
 * drawables and view ids. The media controllers read these constants when they inflate their
 * views, look up child views and swap icons.
 */
package com.melnodex.tuanzhang.app_video;

/**
 * Video module resource references.
 */
public final class VideoResources {

    /**
     * FullMediaController and MinimalMediaController each inflate one of the controller layouts in
     * their initView.
     */
    public static final class VideoLayoutIds {
        public static final int galleryView = 2131427372;
        public static final int fullController = 2131427373;
        public static final int minimalController = 2131427374;
    }

    /**
     * The muted and unmuted icons are chosen from the player's mute state. The pressed and normal
     * thumbs are swapped on the seek bar while it is dragged.
     */
    public static final class VideoDrawableIds {
        public static final int unmutedIcon = 2131165309;
        public static final int mutedIcon = 2131165310;
        public static final int thumbPressed = 2131165315;
        public static final int thumbNormal = 2131165316;
    }

    /**
     * The controllers pass muteButton, progress, currentTime and totalTime to findViewById as view
     * ids.
     */
    public static final class VideoViewIds {
        public static final int videoContainer = 2131231070;
        public static final int muteButton = 2131231112;
        public static final int startPlay = 2131231162;
        public static final int playIcon = 2131231163;
        public static final int snap = 2131231164;
        public static final int thumb = 2131231165;
        public static final int progress = 2131231320;
        public static final int currentTime = 2131231482;
        public static final int totalTime = 2131231495;
        public static final int playerContainer = 2131231536;
    }
}
