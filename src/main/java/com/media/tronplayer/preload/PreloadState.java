package com.media.tronplayer.preload;

/**
 * The preloader's state for one business, as the native preloader returns it.
 */
public class PreloadState {
}
