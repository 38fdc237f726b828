/*
 * Holds one candidate stream's URL, bitrate and offset. The URL is rewritten through
 * PlayerNetManager.checkChangeProtocol whenever it is set.
 */
package com.media.tronplayer.preload;

import com.media.tronplayer.net.PlayerNetManager;

public class StreamSource {
    private int bitrate;
    private int offset;
    private String url;

    public StreamSource(String url, int bitrate, int offset) {
        setUrl(url);
        this.bitrate = bitrate;
        this.offset = offset;
    }

    /**
     * A later call may store a different scheme than an earlier one if the network state has
     * changed in between.
     */
    public void setUrl(String url) {
        this.url = PlayerNetManager.getInstance().checkChangeProtocol(url);
    }

    public String getUrl() {
        return url;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "StreamSource{" +
                "url='" + url + '\'' +
                ", bitrate=" + bitrate +
                ", offset=" + offset +
                '}';
    }
}
