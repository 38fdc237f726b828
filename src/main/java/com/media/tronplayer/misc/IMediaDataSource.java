package com.media.tronplayer.misc;

import java.io.IOException;

/**
 * A source the native player reads from at random positions.
 */
public interface IMediaDataSource {
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
