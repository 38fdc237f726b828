package com.media.tronplayer;

/**
 * Base of the player cores; a core reports its events through its IMessenger.
 */
public abstract class AbstractMediaPlayer implements IMediaPlayer {
}
