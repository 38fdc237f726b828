package com.media.tronplayer.source;

import com.media.tronplayer.misc.IMediaDataSource;

/**
 * What the core plays: type 1 a media data source, type 2 a path or URL, type 3 a file
 * descriptor.
 */
public class CoreDataSource {
    public int type;

    public IMediaDataSource mediaDataSource;

    public String path;

    public int fd = -1;
}
