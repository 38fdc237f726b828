/*
 * Pairs a stream type with a buffer configuration and offers factories that choose the buffering
 * by stream type. Equality and hashing use only the type, so two configs with the same type but
 * different buffers count as the same map key or set member.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

public class PlayerConfig {
    /**
     * 播放器配置类型
     */
    private int type;

    /**
     * 播放器内核缓冲配置
     */
    private PlayerBufferConfig bufferConfig;

    public PlayerBufferConfig getBufferConfig() {
        return bufferConfig;
    }

    public void setBufferConfig(PlayerBufferConfig bufferConfig) {
        this.bufferConfig = bufferConfig;
    }

    /**
     * 播放模式
     */
    private int mode;
    public void setMode(int mode) {
        this.mode = mode;
    }

    public static PlayerConfig createDefault() {
        PlayerConfig config = new PlayerConfig();
        config.setType(StreamTypes.STREAM_TYPE_VIDEO);
        config.setBufferConfig(new PlayerBufferConfig());
        return config;
    }

    /**
     * Live and link-live get the half-size buffer yet are still tagged STREAM_TYPE_VIDEO. For
     * example, createForType(STREAM_TYPE_LIVE) yields type 1 with 5000000 bytes, while audio or
     * any other value falls back to the default with 10000000.
     */
    public static PlayerConfig createForType(int type) {
        switch (type) {
            case StreamTypes.STREAM_TYPE_LINKLIVE:
            case StreamTypes.STREAM_TYPE_LIVE: {
                PlayerConfig config = new PlayerConfig();
                config.setType(StreamTypes.STREAM_TYPE_VIDEO);
                config.setBufferConfig(PlayerBufferConfig.newHalfBuffer());
                return config;
            }
        }
        return PlayerConfig.createDefault();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        if(! (obj instanceof  PlayerConfig)) {
            return false;
        }
        PlayerConfig config = (PlayerConfig) obj;
        // 只比较配置类型
        return type == config.getType();
    }

    @Override
    public int hashCode() {
        return type;
    }
}
