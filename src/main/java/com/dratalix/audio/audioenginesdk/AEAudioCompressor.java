/*
 * Wraps a native compressor handle: the constructor creates it through JNI for a sample rate and
 * channel count, processData passes PCM bytes to it, and release frees it and zeroes the handle.
 * Each entry point first tries to load the native libraries and does nothing if they are not
 * loaded.
 */
package com.dratalix.audio.audioenginesdk;

class AEAudioCompressor {

  private long   compressor_;

  //Audio Param
  private int    sampleRate_;
  private int    channel_;

  public AEAudioCompressor ( int samplerate , int channel ) {
    AudioEngineAPI.loadLibrariesOnce(null);
    if(!AudioEngineAPI.isAudioEngineSoLoaded())
      return;

    sampleRate_ = samplerate;
    channel_ = channel;

    compressor_ = JNIInit(samplerate,channel);
  }

  public void release () {
    AudioEngineAPI.loadLibrariesOnce(null);
    if(!AudioEngineAPI.isAudioEngineSoLoaded())
      return;

    JNIRelease(compressor_);
    compressor_ = 0;
  }

  public void processData (byte[] buffer, int len) {
    AudioEngineAPI.loadLibrariesOnce(null);
    if(!AudioEngineAPI.isAudioEngineSoLoaded())
      return;

    JNIProcessData(compressor_, buffer, len);
  }

  private native long JNIInit(int samplerate , int channel );
  private native int  JNIRelease(long handle);
  private native int  JNIProcessData(long handle, byte[] buffer, int len);
}
