package com.dratalix.audio.audioenginesdk.base;

/**
 * The video half of a MetaInfo; the audio engine's callers set and read no video fields.
 */
public class VideoInfo {
}
